/*
 * Lists ExistItem entries as rows of a thumbnail, a checkbox and a title, and holds helpers that
 * delete an entry's files from storage. Each title is looked up in PrefHelper under a key built
 * from the underscore-separated parts of the item name, and falls back to the raw name when no
 * alias is stored. The checkbox is tagged with its row position so a listener can map it back to
 * an item. removeItem changes only the list, while RemovePDF and RemoveForm change only files, so
 * taking an entry out of both needs separate calls.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import classes.ExistItem;

import com.ebeeze.PRObeta2.R;

import imageloader.ImageLoader;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import main.ActivityMain;
import main.PrefHelper;
import main.Utils;

import org.json.JSONArray;
import org.json.JSONException;

/*
 * 
 * Adapter class for customized lists.
 * 
 */
public class AdapterCustomList extends BaseAdapter {

	/**
	 * Shown list; removeItem edits it in place and GetListItems returns this same object.
	 */
	private ArrayList<ExistItem> searchArrayList;
	String prefName="kivalasztottak";
	Context mContext;
	Utils util;
	int mSize;
	private LayoutInflater mInflater;
	
	/**
	 * Scratch fields shared by all binds; they hold only the values for the row bound last.
	 */
	String mAliasKey="";
	String[] mNameParts=null;
	
	
	ImageLoader imageLoader;
	
	
	String pdfFolder="";

	public AdapterCustomList(){}

	public AdapterCustomList (Context context, ArrayList<ExistItem> results) {
		searchArrayList = results;

		mContext=context;
		util= new Utils(mContext);
		mSize=(int)mContext.getResources().getDimension(R.dimen.listheight);
		mInflater = LayoutInflater.from(context);
		imageLoader = new ImageLoader(context.getApplicationContext());
		
	}
	

	
	@Override
	public int getCount() {

		return (searchArrayList != null) ? searchArrayList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return searchArrayList.get(position);
	}
	
	public int getFormID(int position){
		return searchArrayList.get(position).getId();
	}
	
	public String getPath(int position){
		return searchArrayList.get(position).getPath();
	}
	
	public String getItemName(int position){
		return searchArrayList.get(position).getName();
	}
	
	public  int Size(){
		return searchArrayList.size();
	}
	
	/**
	 * Only the list changes; this method does not call notifyDataSetChanged.
	 */
	public void removeItem(int index){
		searchArrayList.remove(index);
	}
	

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;

		// New rows inflate the layout and cache their three children in the tag, while recycled
		// rows reuse that cache.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item, parent, false);

			holder = new ViewHolder();
			holder.titleText = (TextView) convertView.findViewById(R.id.titleText);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBtn);
			convertView.setTag(holder);

		} else{
			holder = (ViewHolder) convertView.getTag();
		}
		// Reset on every bind, because a recycled checkbox would otherwise still carry an older
		// row's position.
		holder.checkBox.setTag(Integer.valueOf(position));
		if(position%2 ==0){
			convertView.setBackgroundResource(R.drawable.list_backround_1);
			} else{
			convertView.setBackgroundResource(R.drawable.list_backround_2);
			}
		mNameParts=searchArrayList.get(position).getName().split("_");
		 // Cleared because the field still holds the previous row's key.
		 mAliasKey="";
		
		// For example, "a_b_c_d_e" splits into five parts and gives the key "bcd", dropping the
		// first part and any part after the fourth. "x_y" gives "xy", and a name with no
		// underscore is its own key.
		if(mNameParts.length>3){
			mAliasKey= mNameParts[1]+mNameParts[2]+mNameParts[3];
		} else{			
			
			for(String w:mNameParts){
				mAliasKey+=w;
				
			}
			
		}
		
		imageLoader.DisplayImage(searchArrayList.get(position).getImagePath(), holder.image);
		
		//get the aliases of the pdfs if there is store them by key element
		if(!PrefHelper.getString(mAliasKey, "").equals("")){
			holder.titleText.setText(PrefHelper.getString(mAliasKey, ""));
		} else{
			holder.titleText.setText(searchArrayList.get(position).getName());
		}


		return convertView;
	}

	static class ViewHolder {
		TextView titleText;
		ImageView image;
		CheckBox checkBox;
	}

	/*
	 * 
	 * Remove the images from the folder
	 * 
	 * 
	 */
	
	
	void RemovePDF(String name){

		// With a stored company name the folder is the user environment, then that name, then
		// "pdf". Otherwise it is "pdf" under the default environment. The given name is then
		// appended as a subfolder.
		if(!PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "").equals("")){
			pdfFolder=ActivityMain.userEnviroment+PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "")+File.separator+"pdf"+File.separator;
			
		} else{			

			pdfFolder=ActivityMain.defaultEnviroment+"pdf"+File.separator;
			
		}
		File imageFolder = new File(pdfFolder + name);
		
		File[] imagelist = imageFolder.listFiles( new FilenameFilter()
		{
		     @Override
		     public boolean accept( File dir, String name )
		     {
		    	 
		    	 // Only names ending in .png or .jpg are selected, and the test is case-sensitive.
		    	 return name.endsWith( ".png" ) || name.endsWith(".jpg");
		     }
		});
		
		// Image files are removed first because File.delete does not remove a non-empty directory.
		// Any other file left inside keeps the directory.
		// No folder, or not a folder, lists null: there are no images to remove.
		if(imagelist != null) for(File f:imagelist){
			f.delete();
		}

		imageFolder.delete();

	}
	
	/*
	 * 
	 * Remove the forms from the list and from the folder
	 * 
	 * 
	 */
	
	void RemoveForm(String path,JSONArray signatures){

		//remove the pdf file
		File formFile= new File(path);
		formFile.delete();
		//remove the signatures
		
		int len=signatures.length();
		
		for(int i=0;i<len;i++){

			// A failed read is printed and skipped, so the remaining signature files are still
			// deleted.
			try {
				File signatureFile= new File(signatures.get(i).toString());
				signatureFile.delete();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
			
	}
	
	
	public ArrayList<ExistItem> GetListItems() {
		return searchArrayList;
	}




	
	
}
