/*
 * Lists completed PDFs from a folder that depends on the saved company name, and opens or deletes
 * them. InitList, run on every onStart, reads the form id out of each file name, looks up a
 * thumbnail through DBHandler.selectForm, sorts the items newest first by the date in the name and
 * hands them to AdapterCustomList. A tap gathers the page images from the folder named after the
 * item and opens FragmentPdfView through ActivityMain.ChangeFragment. The delete button asks for
 * confirmation, then removes each checked PDF, its image folder and its list item.
 */
package fragments;

import adapters.AdapterCustomList;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import classes.ExistItem;

import com.ebeeze.PRObeta2.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import main.ActivityMain;
import main.DBHandler;
import main.PrefHelper;

import org.json.JSONArray;

public class FragmentPdf extends ListFragment {
	
	File[] pdffilelist;
	Button deleteBtn, shareBtn;
	LinearLayout shareDeleteBtn;
	AdapterCustomList adapter;
	ArrayList<ExistItem> items;
	CheckBox checkBox;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pdf, container, false);
		deleteBtn = (Button) view.findViewById(R.id.deleteBtn);
        shareBtn = (Button) view.findViewById(R.id.shareBtn);
        shareDeleteBtn = (LinearLayout) view.findViewById(R.id.share_delete);
		return view;
	}
	@Override
	public void onStart() {
		super.onStart();
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		InitList();
		ActivityMain.sendAnalyticsView("Completed PDF's");
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Base folder shared by InitList and OpenPDfinViewer. Both recompute it before use.
	 */
	String env = "";
	private void InitList(){
		
		if(!PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "").equals(""))
			env = ActivityMain.userEnviroment+PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "")+File.separator+"pdf"+File.separator;
		else
			env = ActivityMain.defaultEnviroment+"pdf"+File.separator;
			
		
		
		items = new ArrayList<ExistItem>();
		File pdfs = new File(env);
		// listFiles returns null when the folder does not exist, and then the list stays empty.
		pdffilelist = pdfs.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".pdf");
			}
		});
		DBHandler handler = new DBHandler(getActivity());
		if(pdffilelist != null)
			for(File f : pdffilelist){
				
				String name = f.getName();
				int pos = name.lastIndexOf(".");
				if(pos > 0)
					name = name.substring(0, pos);
				String path = f.getAbsolutePath();
				
				String[] idParts;
				// Names are either title-id_dd-MM-yyyy_HH-mm (three parts) or carry one extra part
				// in front, which puts the title-id part second. Example:
				// Report-12_dd-MM-yyyy_HH-mm gives idParts Report and 12, so id is 12.
				String[] parts = name.split("_");
				
				if(parts.length == 3)
					idParts = parts[0].split("-");
				else 
					idParts = parts[1].split("-");
				
				
				// The last dash piece must be numeric, or parseInt throws.
				int id = Integer.parseInt(idParts[idParts.length-1]);
				String imagePath = "";
				Cursor cursor = handler.selectForm(id);
				if(cursor != null){
					if(cursor.getCount() > 0)
						while (!cursor.isAfterLast()) {
							imagePath = cursor.getString(cursor.getColumnIndex("img_thumbnail"));
							cursor.moveToNext();
						}
					cursor.close();
				}
				ExistItem ex = new ExistItem(id, name, imagePath, path);
				items.add(ex);
			}
		
		// Sorts newest first by the date in the name.
		Collections.sort(items, new CustomComparator());
		adapter = new AdapterCustomList(getActivity(), items);
	    setListAdapter(adapter);

	}
	
	 public class CustomComparator implements Comparator<ExistItem> {
	    @Override
	    public int compare(ExistItem o1, ExistItem o2) {
	    	// Compares o2 with o1, not o1 with o2, to reverse the order.
	    	return sortable(getDate(o2.getName())).compareTo(sortable(getDate(o1.getName())));
	    }
	}

	/**
	 * "dd-MM-yyyy_HH-mm" as "yyyy-MM-dd_HH-mm", which sorts as text in date order.
	 */
	static String sortable(String date){
		// The anchored pattern swaps only the first three dash-separated numbers, day and year,
		// and leaves the time untouched.
		return date.replaceAll("^(\\d+)-(\\d+)-(\\d+)", "$3-$2-$1");
	}
	
	
	public String getDate(String name){
		String date = null;
		
		String[] temp = name.split("_");
		    // Matches the two name layouts handled in InitList: the date and time are the last two
		    // underscore parts.
		    if(temp.length == 3)  
		    	date = temp[1] + "_" + temp[2];
		    else
		    	date = temp[2] + "_" + temp[3];
		
		return date;
	}
	
	public String getTitle(String name){
		String form_title = null;
		
		String[] temp = name.split("-");
		    // Example: Report-12 gives Report, and My-Report-12 gives My-Report. With four or more
		    // pieces, only the first two are kept.
		    if(temp.length == 2) 
		    	form_title = temp[0];
		    else
		    	form_title = temp[0] + "-" + temp[1];
		     
		return form_title;
			
	}
	public String getName(String name){
		String form_title = null;
		
		String[] temp = name.split("_");
		if(temp.length == 3)
			form_title = temp[0].replaceAll("[-0-9]{2,100}", "");
		else
			form_title = temp[0].replaceAll("[-0-9]{2,100}", "");
		    
		
		return form_title;
			
	}
	private int formId = 0;
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Stored in a field because OpenPDfinViewer reads it into the id argument.
		formId = adapter.getFormID(position);
		String pdfPath = adapter.getPath(position);
		
		OpenPDfinViewer(((AdapterCustomList)getListAdapter()).getItemName(position), position, pdfPath);
	}
	
	public void OpenPDfinViewer(String name, int position, String pdfPath){
		
		if(!PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "").equals(""))
			env = ActivityMain.userEnviroment+PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "")+File.separator+"pdf"+File.separator;
		else
			env = ActivityMain.defaultEnviroment+"pdf"+File.separator;
		File pngs = new File(env + name);
		// Accepts only .png and .jpg names. The nested conditional yields true for those and false
		// otherwise.
		File[] imagelist = pngs.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".png")?name.endsWith(".png"):
					   name.endsWith(".jpg")?name.endsWith(".jpg"):false;
			}
		});
		// If the image folder is missing, nothing opens.
		if(imagelist != null)
		{
		String[] itemsArray = new String[imagelist.length];
		int i = 0;
		for(File f : imagelist){
			String path = f.getAbsolutePath();
			itemsArray[i] = path;
			i++;
		}

	    	List<String> dirs = Arrays.asList(itemsArray);

		// Plain text order of full paths, so page files must be named so that text order matches
		// page order.
		Collections.sort(dirs, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});
		// The sorted paths travel as one JSON array string under pathes.
		JSONArray arr = new JSONArray();
		for(int j = 0; j < dirs.size(); j++){
			arr.put(dirs.get(j));
		}
		String pathes = arr.toString();
		String title = getTitle(name);
	    FragmentPdfView pf = new FragmentPdfView();
	    Bundle args = new Bundle();
	    args.putString("pathes", pathes);
		args.putString("title", title);
		args.putString("pdf", pdfPath);
		// These arguments are fixed for every completed PDF. Only title, pathes, pdf and id vary.
		args.putBoolean("fin", false);
		args.putBoolean("completed", true);
		args.putString("row_id", "0");
		args.putInt("id", formId);
		args.putString("order", "0");
		args.putString("has_workflow", "No");
		args.putString("account", "null");
		pf.setArguments(args);
		pf.setHasOptionsMenu(true);
		((ActivityMain)getActivity()).ChangeFragment(pf, "pdfview", null);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
	            //delete function
	    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); 
	    		builder.setTitle(getResources().getString(R.string.delete)); 
	    		builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {  
	    		                public void onClick(DialogInterface dialog, int which) {  	
	    		    	if (getListView().getChildCount() != 0) {
		    		    	 // Walks visible rows from last to first, so removing a higher
		    		    	 // position leaves the lower positions still to be visited unchanged.
		    		    	 // Only rows currently laid out are checked.
		    		    	 for (int x = getListView().getChildCount()-1; x >= 0; x--) {
		 					    checkBox = (CheckBox) getListView().getChildAt(x).findViewById(R.id.checkBtn);
		 					    // Each checkbox tag holds its adapter position.
		 					    int position = (Integer)checkBox.getTag();
		 					    if(checkBox.isChecked()){
			 					    checkBox.setChecked(false);
			 					    File pdfFile = new File(adapter.getPath(position));
			 					    pdfFile.delete();
			 					    String pdfDir = pdfFile.getAbsoluteFile().toString();
			 					    // Dropping the four characters of .pdf gives the folder that
			 					    // holds that PDF's page images.
			 					    pdfDir = pdfDir.substring(0, pdfDir.length() - 4);
			 					    File imageDir = new File(pdfDir);
			 					    try {
										deleteContents(imageDir);
									} catch (IOException e) {
										// A failed file delete is logged, and the item is still
										// removed from the list.
										e.printStackTrace();
									}
			 					    items.remove(position);
		 					    }
		 					    adapter.notifyDataSetChanged();
		 					    if(getListView().getChildCount() == 0){
			 					   shareDeleteBtn.setVisibility(View.GONE);
			 					   adapter.notifyDataSetChanged();
		 					    }
		    		    	 }
		    		    	 adapter.notifyDataSetChanged();
	    		    }
	    		    	
	    		            }  
	    		        });  
	    		builder.setNegativeButton(getResources().getString(R.string.no), null);              
	    		AlertDialog alert = builder.create();  
	    		alert.show();
	        	
	        }
	    });
	}
	/**
	 * Deletes dir together with all files and subdirectories under it, if it exists.
	 * Throws an IOException if a file cannot be deleted.
	 */
	public static void deleteContents(File dir) throws IOException {
	    if (dir.exists()) {
	        File[] files = dir.listFiles();
	       if (files == null) {
	            // IllegalArgumentException is unchecked, so the IOException catch in the delete
	            // dialog does not catch it.
	            throw new IllegalArgumentException("not a directory: " + dir);
	        }
	        for (File file : files) {
	            if (file.isDirectory()) {
	                // Subfolders are emptied first so that the delete below can remove them.
	                deleteContents(file);
	            }
	            if (!file.delete()) {
	                throw new IOException("failed to delete file: " + file);
	            }
	        }
	        dir.delete();
	}
	}
	
	/**
	 * Only the rows currently laid out in the ListView are changed. Rows scrolled off screen are
	 * not touched here.
	 */
	public void selectAll(Boolean selected){
		if(selected){
			for (int x = 0; x < getListView().getChildCount(); x++) {
			    checkBox = (CheckBox) getListView().getChildAt(x).findViewById(R.id.checkBtn);
			    checkBox.setChecked(true);
			}
		}else{
			for (int x = 0; x < getListView().getChildCount(); x++) {
			    checkBox = (CheckBox) getListView().getChildAt(x).findViewById(R.id.checkBtn);
			    checkBox.setChecked(false);
			}
		}
	}
	
	
}
