/*
 * Scans a document code with an external scanner activity, looks up the scanned id on the passport
 * server and shows the holder and their team. onCreate starts the scan with request code 0.
 * onActivityResult turns the result into a person XML address and runs DownloadFile, whose
 * onPostExecute hands the body and HTTP status to processFile. The shared ConnectionType field
 * tells processFile which parser to call, so it is set just before each download starts.
 * processPerson fills the person views, fetches the photo and chains a second download for the
 * team XML, which processTeam shows; failures end in processError, whose dialog closes the
 * activity.
 */
package com.example.airsoftpassport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MainActivity extends Activity {
	/**
	 * Base address for every request; the persons/, teams/ and imgs/ paths are appended directly,
	 * so it must end with a slash.
	 */
	String Server= "http://www.passport-server.example/airsoftp/";
	
	/**
	 * Names the request in flight; processFile and processImage switch on it, and NONE is its
	 * value before any download.
	 */
	enum CONNECTION_TYPE {
		NONE,
		GETPERSON,
    	GETTEAM,
    	GETPERSONPHOTO,
    	
    };
    
	/**
	 * Written on the UI thread before each execute and read later in onPostExecute; the team
	 * download starts only after the person download has finished, so one field serves both.
	 */
	CONNECTION_TYPE ConnectionType = CONNECTION_TYPE.NONE;

    /**
     * Fetches one URL in the background and leaves its results in the fields below, which
     * onPostExecute or onCancelled read on the UI thread.
     */
    private class DownloadFile extends AsyncTask<String, Integer, Void> {
		Bitmap image = null;
		/**
		 * HTTP status of the response; stays 0 if the request fails before any response arrives.
		 */
		int Code;
		/**
		 * Holds the body text on success but the exception text on failure, so the same field
		 * feeds both processFile and processError.
		 */
		String data;

    	// sUrl[0] is the address, sUrl[1] is the kind of content: "text" or "image"
    	@Override
    	protected Void doInBackground(String... sUrl) {
    		HttpClient httpclient = new DefaultHttpClient();
    		InputStream is=null;
            String resString = "";
            byte[] content=null;    
        	try {
        		
        		// The scanned id is concatenated into this address, so an id with a character
        		// illegal in a URI, such as a space, ends in URISyntaxException.
        		HttpGet httpget = new HttpGet(new URI(sUrl[0]));
    			HttpResponse response = httpclient.execute(httpget); 
    			Code = response.getStatusLine().getStatusCode(); 
    			is = response.getEntity().getContent();
    			content = MainActivity.convertInputStreamToByteArray(is);
    			is.close();
    			// Only the "text" kind fills resString; for any other kind data ends up as an
    			// empty string. The body is decoded with the platform default charset.
    			if (sUrl[1].compareTo("text")==0) resString = new String(content);
    			if (sUrl[1].compareTo("image")==0) image = BitmapFactory.decodeByteArray(content, 0, content.length); 
        		
    		} catch (IOException e) {
    			data = e.toString();
    			// Cancelling from inside doInBackground makes AsyncTask call onCancelled instead
    			// of onPostExecute, so the error text in data reaches processError.
    			this.cancel(true);
    			e.printStackTrace();
    			return null;
    		} catch (URISyntaxException e) {
    			data = e.toString();
    			this.cancel(true);
    			e.printStackTrace();
    			return null;
    		} finally {
    			httpclient.getConnectionManager().shutdown(); // closes the connection and its stream on every path
    		}
    		data = resString;
    		return null;
     	}
    	
     	protected void onPostExecute(Void unused) {
    		super.onPostExecute(unused);
    		// For "text" requests image stays null, so the body and status go to processFile.
    		if (image==null) processFile(data,Code); else processImage(image);
    		
    	}
    	
    	protected void onCancelled() {
        	super.onCancelled();
        	processError(data);
        }
      }
         
    
 	/**
 	 * Routes by status: 404 means the record is missing and shows a message chosen by
 	 * ConnectionType, ending the activity on Ok. Any other non-200 code goes to processError, e.g.
 	 * 500 becomes "HTTP 500". Only 200 reaches the parsers.
 	 */
 	protected void processFile(String data, int Code) {
		if (Code== 404) {
			String Text="";
			switch (ConnectionType) {
			case GETPERSON:
				Text="Данные о страйкболисте не найдены. Вероятнее всего он не зарегистрирован в общей базе Самарских страйкболистов, и документ подделка. Проверьте данные еще раз.";
				break;
			case GETTEAM:
				Text="Данные о команде не найдены. Скорее всего ошибка в регистрационных данных. Обратитесь в ССК, чтобы они исправили ситуацию.";
				break;
			default:
			}
			
			
			new AlertDialog.Builder(this)
			.setTitle("Данные не найдены!!.")
			.setMessage(Text)
			.setNeutralButton("Ok", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.show();
			return;
		}
		if (Code != 200) {
			processError("HTTP " + Code);
			return;
		}
		
		Log.v("PROCESS", data);
		Log.v("PROCESS", Integer.toString(Code));
		
		switch (ConnectionType) {
		case GETPERSON:
			processPerson(data);
			break;
		case GETTEAM:
			processTeam(data);
			break;
		default:
		}
	}
	
	/**
	 * Parses the person XML and handles each passport element directly under the root by filling
	 * the views and starting the team download. A missing attribute yields an empty string; with
	 * no passport element nothing is shown and no team request is made.
	 */
	protected void processPerson(String XML) {
	    String id; //PID of Person
	    String name; //Name
	    String call; //Call
	    String nick; //nick
	    String role; //role
	    String team; //teamID
	    String photo; //photo
	    
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    // Entity references are kept as nodes rather than replaced by their expanded text.
	    dbf.setExpandEntityReferences(false);
        DocumentBuilder db;
        try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			processError(e.toString());
			return;
		}
        Document dom;
        	try {
				dom = db.parse(new ByteArrayInputStream(XML.getBytes()));
			} catch (SAXException e) {
				e.printStackTrace();
				processError(e.toString());
				return;
			} catch (IOException e) {
				e.printStackTrace();
				processError(e.toString());
				return;
			}
	    NodeList nl;
		nl = dom.getDocumentElement().getChildNodes();
	    if((nl !=null) && (nl.getLength()>0))
	    for(int i = 0 ; i < nl.getLength();i++)
	    {
	        // Only direct children of the root are checked; whitespace text nodes also appear in
	        // this list and fail the name test.
	        if(nl.item(i).getNodeName().compareTo("passport")==0)// test for the "passport" element.
	        {
	            Element el =(Element) nl.item(i);
	            id= el.getAttribute("id");
	            name = el.getAttribute("name");
	            call = el.getAttribute("call");
	            nick = el.getAttribute("nick");
	            role = el.getAttribute("role");
	            team = el.getAttribute("team");
	            photo = el.getAttribute("photo");

	            ImageView ivPhoto= findViewById(R.id.imageViewPhoto);
	            ImageDownloader imageDownloader = new ImageDownloader();
	            imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
	            // The photo address is the base address plus imgs/ plus the photo attribute value.
	            imageDownloader.download(Server +"imgs/" +photo,ivPhoto);	
	    		
	            
	            TextView tvCall= findViewById(R.id.textViewCall);
	    		tvCall.setText(call);
	    		TextView tvName= findViewById(R.id.textViewName);
	    		tvName.setText(name);
	    		TextView tvNick= findViewById(R.id.textViewNick);
	    		tvNick.setText(nick);
	    		TextView tvRole= findViewById(R.id.textViewRole);
	    		tvRole.setText(role);
	    		
	    		// Must be set before execute, because processFile reads it when the team download
	    		// completes.
	    		ConnectionType = CONNECTION_TYPE.GETTEAM;
	    		DownloadFile TeamInfo = new DownloadFile();	    	
		        // The team file name comes from the team attribute, e.g. team "7" requests
		        // teams/t_7.xml.
		        TeamInfo.execute(Server +"teams/t_" +team +".xml",  "text");
	        }
	    }
	}
	/**
	 * Parses the team XML the same way as processPerson, but for team elements; of the attributes
	 * read, only the name reaches the screen.
	 */
	protected void processTeam(String XML) {
	    String id; //PID of team
	    String name; //Name
	    String leader; //Leader id (never used)
	    String city; //city
	    String camo; //camo
	    String logo; //logo
	    
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    dbf.setExpandEntityReferences(false);
        DocumentBuilder db;
        try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			processError(e.toString());
			return;
		}
        Document dom;
        	try {
				dom = db.parse(new ByteArrayInputStream(XML.getBytes()));
			} catch (SAXException e) {
				e.printStackTrace();
				processError(e.toString());
				return;
			} catch (IOException e) {
				e.printStackTrace();
				processError(e.toString());
				return;
			}
	    NodeList nl;
		nl = dom.getDocumentElement().getChildNodes();
	    if((nl !=null) && (nl.getLength()>0))
	    for(int i = 0 ; i < nl.getLength();i++)
	    {
	        if(nl.item(i).getNodeName().compareTo("team")==0)// test for the "team" element.
	        {
	            Element el =(Element) nl.item(i);
	            id= el.getAttribute("id");
	            name = el.getAttribute("name");
	            leader = el.getAttribute("leader");
	            city = el.getAttribute("city");
	            camo = el.getAttribute("camo");
	            logo = el.getAttribute("logo");

	            TextView tvTeam= findViewById(R.id.textViewTeam);
	    		tvTeam.setText(name);
	    	}
	    }		
	}
	/**
	 * Logs the error and shows it in a dialog; pressing Ok finishes the activity, so every failure
	 * path closes the check screen.
	 */
	protected void processError(String error) {
		Log.v("ERROR", error);
		new AlertDialog.Builder(this)
			.setTitle("Ошибка соединения.")
			.setMessage("При попытке получить доступ к серверу возникла ошибка: \n" +error +"\nПроверьте соединение с интернетом.")
			.setNeutralButton("Ok", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.show();
	}
	protected void processImage(Bitmap image) {
		switch (ConnectionType) {
		default:
		}
	}

	/**
	 * Copies the whole stream into memory one byte at a time through the buffered wrapper until
	 * read returns -1, so an empty stream yields a zero-length array. The caller closes the
	 * stream.
	 */
	public static byte[] convertInputStreamToByteArray(InputStream inputStream) throws IOException {
	  	 
		  BufferedInputStream bis = new BufferedInputStream(inputStream );
		  ByteArrayOutputStream buf = new ByteArrayOutputStream();
		  int result = bis.read();
		  while(result != -1) {
		    buf.write(result);
		    result = bis.read();
		  }        
		  return buf.toByteArray();
		}


	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Asks an external scanner activity for a Data Matrix code; request code 0 is what
        // onActivityResult matches.
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "DATA_MATRIX_MODE");
        startActivityForResult(intent, 0);
        
        Toast toast = Toast.makeText(MainActivity.this, "Проверка документов", Toast.LENGTH_SHORT);
        toast.show();

    }
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // The scanned text is used directly as the person id, e.g. "123" requests
                // persons/p_123.xml.
                String id = intent.getStringExtra("SCAN_RESULT");
	    		ConnectionType = CONNECTION_TYPE.GETPERSON;
	    		DownloadFile PersonInfo = new DownloadFile();	    	
	            PersonInfo.execute(Server +"persons/p_" +id +".xml", "text");
	    		
            } else if (resultCode == RESULT_CANCELED) {
            	// Backing out of the scanner closes the activity; any other result code leaves it
            	// open with nothing loaded.
            	finish();
            }
        }
    }
    

}
