package fragments;

import android.database.Cursor;

import classes.ExistItem;

import adapters.AdapterCustomList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import main.DBHandler;

/**
 * Lists submitted form replies (records with submitted == 1), newest first. Everything else is
 * FragmentDraft's: the fragment_draft layout with its deleteBtn, delete, selectAll, and a tap that
 * loads the reply's form and opens it in the content fragment.
 */
public class FragmentSubmitted extends FragmentDraft {

    /**
     * FragmentDraft.InitList for the submitted records. A reply whose file no longer exists has its
     * record deleted and is not listed.
     */
    @Override
    public void InitList() {
        items = new ArrayList<>();
        handler = new DBHandler(getActivity());
        Cursor c = handler.selectFormReply();
        if (c != null) {
            while (c.getCount() > 0 && !c.isAfterLast()) {
                if (c.getInt(c.getColumnIndex("submitted")) == 1) {
                    String path = c.getString(c.getColumnIndex("filename"));
                    File f = new File(path);
                    String name = f.getName();
                    int pos = name.lastIndexOf(".");
                    if (pos > 0) {
                        name = name.substring(0, pos);
                    }
                    if (!f.exists()) {
                        handler.deleteFormReply(path);
                    } else {
                        int fid = c.getInt(c.getColumnIndex("form_ID"));
                        String imagePath = "";
                        Cursor c1 = handler.selectForm(fid);
                        if (c1 != null) {
                            while (c1.getCount() > 0 && !c1.isAfterLast()) {
                                imagePath = c1.getString(c1.getColumnIndex("img_thumbnail"));
                                c1.moveToNext();
                            }
                            c1.close();
                        }
                        items.add(new ExistItem(fid, name, imagePath, path));
                    }
                }
                c.moveToNext();
            }
            c.close();
        }
        Collections.sort(items, new CustomComparator());
        adapter = new AdapterCustomList(getActivity(), items);
        setListAdapter(adapter);
        handler = null;
    }
}
