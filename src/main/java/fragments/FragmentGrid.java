package fragments;

import adapters.AdapterShareGrid;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import classes.ExistItem;

import com.ebeeze.PRObeta2.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import main.ActivityMain;
import main.DBHandler;
import main.PrefHelper;

public class FragmentGrid extends Fragment {

	AdapterShareGrid adapter; 
	ArrayList<ExistItem> items;
	int appPager;
	String env = "";
	String mSubject = "";
	ArrayList<Uri> paths = new ArrayList<Uri>();
	ArrayList<String> subjects = new ArrayList<String>();
	Uri uri = null;
	ArrayList <Integer> checkedPosition = new ArrayList <Integer>();
	ArrayList <ExistItem> checkedItems = new ArrayList <ExistItem>();
	GridView gridView;
	Context context;
	public String mTitle;
	File[] pdffilelist;
	String[] temp;

	  /**
	   * Stores the page number and checked positions as arguments, which onCreateView reads back.
	   */
	  public static FragmentGrid newInstance(int page_no, ArrayList <Integer> checkedPos)
	  {

	        Bundle bundle = new Bundle();
	        bundle.putInt("Page_Number", page_no);
	        bundle.putIntegerArrayList("Checked_Position", checkedPos);
	 
	        FragmentGrid fragment = new FragmentGrid();
	        fragment.setArguments(bundle);

	        return fragment;
	    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
	View view = inflater.inflate(R.layout.grid_share, container, false);


	gridView = (GridView) view.findViewById(R.id.grid_view);
	
	Bundle bundle = getArguments();
	
	// Must run before the checked positions are mapped, because they index items.
	InitList();
	

	if (bundle != null) {
		appPager = bundle.getInt("Page_Number"); 
		// getIntegerArrayList returns null when the key is absent, which the check below handles.
		checkedPosition = bundle.getIntegerArrayList("Checked_Position");

	}
	
	if (checkedPosition != null)
	{
		
		for (Integer pos : checkedPosition)
		{

			checkedItems.add(items.get(pos));
			
		}
		
	}
	
	if (checkedItems != null) 
	{


		for (ExistItem pdf : checkedItems)
		{
			uri = Uri.parse("file://" + pdf.getPath());
			paths.add(uri);

			
			// A four-part name gives a subject built from the first and second parts. Any other
			// name uses only the second part. Runs of two or more digits or hyphens are stripped,
			// so "Audit-42" becomes "Audit", and a fixed suffix is appended.
			temp = pdf.getName().split("_");
			
			if (temp.length == 4)
			{

				mSubject = temp[0] + " - " + temp[1].replaceAll("[-0-9]{2,100}", "") + " - Acme";
				
			}
			else
			{
			mSubject = temp[1].replaceAll("[-0-9]{2,100}", "") + " - Acme";
		
			}
			subjects.add(mSubject);
			

		}
	}

	adapter = new AdapterShareGrid(getActivity(), appPager, paths, subjects);
	gridView.setAdapter(adapter);
	
	   return view;

	}
	
	private void InitList()
	{


		items = new ArrayList<ExistItem>();

		if (!PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "").equals(""))
		{
			env = ActivityMain.userEnviroment + PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "")+ File.separator+"pdf"+File.separator;
		} 
		else
		{
			env = ActivityMain.defaultEnviroment +"pdf"+File.separator;
		}

		File pdfs = new File(env);

		pdffilelist = pdfs.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".pdf");
			}
		});
		DBHandler handler = new DBHandler(getActivity());
		
		// listFiles returns null when the folder is missing, and the grid then has no items.
		if (pdffilelist != null)
		{
			
			for (File f : pdffilelist)
			{

				String name = f.getName();
				int pos = name.lastIndexOf(".");
				// Strips the extension unless the only dot is the first character.
				if (pos > 0) {
					name = name.substring(0, pos);
				}
				String path = f.getAbsolutePath();
				String[] parts = name.split("_");
				String idParts[];
				// A three-part name carries the id in its first part, any other in its second. The
				// id is the last hyphen-separated piece, so "Audit-42" gives 42. parseInt throws
				// when that piece is not numeric.
				if (parts.length == 3)
				{
					idParts = parts[0].split("-");
				}
				else
				{
					idParts = parts[1].split("-");
				}

				int id = Integer.parseInt(idParts[idParts.length - 1]);
				String imagePath = "";
				Cursor cursor = handler.selectForm(id);
				if (cursor != null) {
	
					if (cursor.getCount() > 0) {
						// Keeps img_thumbnail from the last row; it stays an empty string when no
						// row matches.
						while (!cursor.isAfterLast()) {
							imagePath = cursor.getString(cursor.getColumnIndex("img_thumbnail"));
							cursor.moveToNext();
						}
					}
					cursor.close();
				}
				
				ExistItem ex = new ExistItem(id, name, imagePath, path);
				items.add(ex);
			}

		}
		// CustomComparator compares in reverse, so the newest file comes first.
		Collections.sort(items, new CustomComparator());

	
	}

	
	public class CustomComparator implements Comparator<ExistItem> {

		
		@Override
		public int compare(ExistItem o1, ExistItem o2) {
			// Arguments are swapped (o2 against o1), so items are ordered newest first, as in
			// FragmentPdf.
			return FragmentPdf.sortable(getDate(o2.getName())).compareTo(FragmentPdf.sortable(getDate(o1.getName())));
		}
	}
	
	/**
	 * Joins the two timestamp parts with "_": parts 1 and 2 for a three-part name, otherwise parts
	 * 2 and 3.
	 */
	public String getDate(String name)
	{
		String date;

			String temp[] = name.split("_");
			
			if (temp.length == 3)
			{
				date = temp[1] + "_" + temp[2];
			}
			else
			{
				date = temp[2] + "_" + temp[3];
			}
		
		return date;
		
	
	}
	
	/**
	 * Strips runs of two or more digits or hyphens from the first part, so "Audit-42" gives
	 * "Audit".
	 */
	public String getName(String name) {

		String temp[] = name.split("_");
		String form_title = "";
		if (temp.length == 3) 
		{
			form_title = temp[0].replaceAll("[-0-9]{2,100}", "");
		} else {
			form_title = temp[0].replaceAll("[-0-9]{2,100}", "");
		}

		return form_title;
	}
	
}
