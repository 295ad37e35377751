/*
 * Turns PDF field-layout JSON into PDFUtils.PdfItem objects, and also offers two helpers that read
 * text from a local file or from an HTTP GET. getPdfJson asks the API for the layout of one form.
 * getPdfItems decrypts a file through Security before parsing, while getWfPdfItems parses a JSON
 * string it is given, and both use the same per-key parsing. Each method catches its own checked
 * and JSON exceptions, prints the stack trace and returns what it has: partial text, zeroed fields
 * or a shorter list, never null.
 */
package main;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
	Context mContext;
	public JsonParser(Context context){
		mContext=context;	
	}
	/**
	 * Reads the file line by line and joins the lines with no separator, so line breaks are lost.
	 * On an IOException it returns whatever was read before the failure, which may be empty.
	 */
	public String Load(String filepath)
	{
		File file = new File(filepath);
		StringBuilder text = new StringBuilder();
		 
		  try {
		    BufferedReader br = new BufferedReader(new FileReader(file));
		    String line;
		 
		    while ((line = br.readLine()) != null) {
		      text.append(line);
		    }
		    br.close();
		  }
		  catch (IOException e) {
		    e.printStackTrace();
		  }
		 return text.toString();
	}
	/**
	 * Performs a blocking GET and joins the response body's lines without separators, decoding
	 * with the platform default charset because the reader is built without one. On a protocol or
	 * I/O error the result is whatever was read so far, possibly empty.
	 */
	public String JsonReader(String url){
		
		  InputStream is = null; 

	    StringBuilder sb = new StringBuilder();

	    try{
	    HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(url);

        HttpResponse response = httpclient.execute(httpget);
        HttpEntity entity = response.getEntity();
        is = entity.getContent();


	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));

	    String line = null;
	     while ((line = reader.readLine()) != null) {
	         sb.append(line);
	       
	     }

	    }
		catch(ClientProtocolException e1) {
			e1.printStackTrace();
		}
		catch(IOException e1) {
			e1.printStackTrace();
		}
		return sb.toString();
		
	}
	public PDFUtils.PdfItem getPdfJson(int formid,int pagenum){
		String jsonresult=Utils.apiCommunication("pdf_by_id", "id", formid+"");
		int id = 0;
		int page = 0;
		int y = 0;
		int x = 0;
		int width = 0 ;
		int height = 0;
			try {
				JSONObject fields = new JSONObject(jsonresult);
				
				// The response must be an object keyed by the form id as a string; for example,
				// formid 12 reads fields.getJSONObject("12"), and its top and left become y and x.
				JSONObject field = fields.getJSONObject(formid+"");

				id = field.getInt("id");
				page = field.getInt("page");
				y = field.getInt("top");
				x = field.getInt("left");
				width = field.getInt("width");
				height = field.getInt("height");
				
				
				} catch (JSONException jE) {
					jE.printStackTrace();}
		 
		// On a parse error, the fields read so far keep their values, the rest stay 0, and an item
		// is still returned. PdfItem takes height before width, the reverse of the read order
		// above.
		return new PDFUtils.PdfItem(id, page, x, y, height, width);
	}
	public static ArrayList<PDFUtils.PdfItem> getPdfItems(String path){
		// If decryption throws, jsonresult stays empty, the JSONObject constructor rejects it, and
		// the empty list is returned.
		String jsonresult="";
		try {
			 jsonresult=Security.DecryptJSON(path);
			
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}  
		
		
		 ArrayList<PDFUtils.PdfItem> pdfitems=new ArrayList<PDFUtils.PdfItem>();
	     JSONArray elements=null;
	 
	     int id = 0;
	     // page starts at 1 and is not reset for each key, so a group whose elements array is
	     // empty takes the page left by the previous key, or 1 for the first key.
	     int page = 1;
	     int y = 0;
	     int x = 0;
	     int width = 0 ;
	     int height = 0;
		
		     try {
		    	 JSONObject fields = new JSONObject(jsonresult);
				Iterator<String> it =fields.keys();
						
				while(it.hasNext()){
					 String key =it.next();
				try{JSONObject value = fields.getJSONObject(key);
		         
				 id=value.getInt("id");
				 // Reset for each key so an array left from the previous key cannot make this one
				 // look like a group. A missing elements entry throws, is caught, and leaves it
				 // null.
				 elements=null;
				 try {
					  elements=value.getJSONArray("elements");
				     } catch (JSONException e) {
					 e.printStackTrace();
				}
				 
				if(elements == null){
					
					page=value.getInt("page");
					y=value.getInt("top");
					x=value.getInt("left");
					width=value.getInt("width");
					height=value.getInt("height");
					
					PDFUtils.PdfItem item=new PDFUtils.PdfItem(id, page, x, y, height, width);			
					   pdfitems.add(item);
				
					}else{
						ArrayList<PDFUtils.PdfItem> elementItems=new ArrayList<PDFUtils.PdfItem>();
						int length = elements.length();
						for (int i = 0; i < length; i++) {
						 
							 JSONObject element = elements.getJSONObject(i);
							 int elementId=element.getInt("id");
								page=element.getInt("page");
								y=element.getInt("top");
								x=element.getInt("left");
								width=element.getInt("width");
								height=element.getInt("height");
								
								PDFUtils.PdfItem item=new PDFUtils.PdfItem(elementId, page, x, y, height, width);			
								   elementItems.add(item);
							}
						// The group item uses the parent id and the page of its last element,
						// because page is overwritten in the loop above.
						PDFUtils.PdfItem item=new PDFUtils.PdfItem(id, page, elementItems);			
						
								   pdfitems.add(item);
								   elements=null;
					}
				
				}catch (JSONException jE) {
					jE.printStackTrace();
				}
				}			
		     
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		return pdfitems;
		
	}
	/**
	 * Applies the same per-key parsing as getPdfItems to a JSON string passed in directly, with no
	 * decryption. Malformed input gives an empty list, and keys that fail are skipped.
	 */
	public static ArrayList<PDFUtils.PdfItem> getWfPdfItems(String json){
		int id = 0;
	    int page = 1;
	    int y = 0;
	    int x = 0;
	    int width = 0 ;
	    int height = 0;
	    ArrayList<PDFUtils.PdfItem> pdfitems=new ArrayList<PDFUtils.PdfItem>();
	    JSONArray elements=null;
	    try {
    	 	JSONObject fields = new JSONObject(json);
    	 	Iterator<String> it =fields.keys();
			while(it.hasNext()){
				 String key =it.next();
					try{JSONObject value = fields.getJSONObject(key);
					id=value.getInt("id");
					elements=null;
						try {
							elements=value.getJSONArray("elements");
								
						     } catch (JSONException e) {
							 e.printStackTrace();
						} 
						 if(elements == null){
								
							page=value.getInt("page");
							y=value.getInt("top");
							x=value.getInt("left");
							width=value.getInt("width");
							height=value.getInt("height");
							
							PDFUtils.PdfItem item=new PDFUtils.PdfItem(id, page, x, y, height, width);			
							   pdfitems.add(item);
						
								}else{
									ArrayList<PDFUtils.PdfItem> elementItems=new ArrayList<PDFUtils.PdfItem>();
									int length = elements.length();
									for (int i = 0; i < length; i++) {
									 
										 JSONObject element = elements.getJSONObject(i);
										 int elementId=element.getInt("id");
											page=element.getInt("page");
											y=element.getInt("top");
											x=element.getInt("left");
											width=element.getInt("width");
											height=element.getInt("height");
											
											PDFUtils.PdfItem item=new PDFUtils.PdfItem(elementId, page, x, y, height, width);			
											   elementItems.add(item);
										}
									PDFUtils.PdfItem item=new PDFUtils.PdfItem(id, page, elementItems);			
									
											   pdfitems.add(item);
											   elements=null;
												
								}
					}catch (JSONException jE) {
						jE.printStackTrace();
					}
				}	   
	    	}catch (JSONException e) {
				e.printStackTrace();
			}
		
	    return pdfitems;
	}

}
