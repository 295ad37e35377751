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
				JSONObject arr = new JSONObject(jsonresult);
				
				JSONObject c = arr.getJSONObject(formid+"");

				id = c.getInt("id");
				page = c.getInt("page");
				y = c.getInt("top");
				x = c.getInt("left");
				width = c.getInt("width");
				height = c.getInt("height");
				
				
				} catch (JSONException jE) {
					jE.printStackTrace();}
		 
		 PDFUtils.PdfItem item=new PDFUtils.PdfItem(id, page, x, y, height, width);			
		   
		return item;
	}
	public static ArrayList<PDFUtils.PdfItem> getPdfItems(String path){
		String jsonresult="";
		try {
			 jsonresult=Security.DecryptJSON(path);
			
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}  
		
		
		 ArrayList<PDFUtils.PdfItem> pdfitems=new ArrayList<PDFUtils.PdfItem>();
	     JSONArray elements=null;
	 
	     int id = 0;
	     int page = 1;
	     int y = 0;
	     int x = 0;
	     int width = 0 ;
	     int height = 0;
		
		     try {
		    	 JSONObject arr = new JSONObject(jsonresult);
				Iterator<?> it =arr.keys();
						
				while(it.hasNext()){
					 String n =(String)it.next();
				try{JSONObject value = arr.getJSONObject(n);
		         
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
						ArrayList<PDFUtils.PdfItem> tempitems=new ArrayList<PDFUtils.PdfItem>();
						int lenght = elements.length();
						for (int i = 0; i < lenght; i++) {
						 
							 JSONObject temp = elements.getJSONObject(i);
							 int id2=temp.getInt("id");
								page=temp.getInt("page");
								y=temp.getInt("top");
								x=temp.getInt("left");
								width=temp.getInt("width");
								height=temp.getInt("height");
								
								PDFUtils.PdfItem item=new PDFUtils.PdfItem(id2, page, x, y, height, width);			
								   tempitems.add(item);
							}
						PDFUtils.PdfItem item=new PDFUtils.PdfItem(id, page, tempitems);			
						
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
    	 	JSONObject arr = new JSONObject(json);
    	 	Iterator<?> it =arr.keys();
			while(it.hasNext()){
				 String n =(String)it.next();
					try{JSONObject value = arr.getJSONObject(n);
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
									ArrayList<PDFUtils.PdfItem> tempitems=new ArrayList<PDFUtils.PdfItem>();
									int lenght = elements.length();
									for (int i = 0; i < lenght; i++) {
									 
										 JSONObject temp = elements.getJSONObject(i);
										 int id2=temp.getInt("id");
											page=temp.getInt("page");
											y=temp.getInt("top");
											x=temp.getInt("left");
											width=temp.getInt("width");
											height=temp.getInt("height");
											
											PDFUtils.PdfItem item=new PDFUtils.PdfItem(id2, page, x, y, height, width);			
											   tempitems.add(item);
										}
									PDFUtils.PdfItem item=new PDFUtils.PdfItem(id, page, tempitems);			
									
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
