/*
 * Serves a paired computer over HTTP on port 10001, starting NanoHTTPD as soon as it is
 * constructed. Each request body is parsed as a URL-encoded form by parseFormParams and checked
 * against the device's unique hash by handleRequest. One of the build methods then answers it, and
 * serve turns the resulting status and JSON object into a fixed-length JSON response. Credential
 * and card requests hand off to the HttpServerService passed in, which shows a request and waits
 * for a credential. Any exception on the way, including a missing form field, yields status 400
 * with an empty JSON object.
 */
package com.lorrobex.server;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.util.Log;

import com.lorrobex.autoconnect.DeviceIdentity;
import com.lorrobex.database.LabelDao;
import com.lorrobex.label.Label;
import com.lorrobex.services.HttpServerService;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteHttpServer extends BaseHttpServer {
	/** The forms of the paired computer (token, label, label type) are far smaller */
	private static final int MAX_FORM_LENGTH = 8192;
	private Context context;
	private Service service;
	private NotificationManager notificationManager;
	public RemoteHttpServer(Context contextArg, Service serviceArg, NotificationManager notificationManagerArg) throws IOException {
		
		super(10001);
		context = contextArg;
		service = serviceArg;
		notificationManager = notificationManagerArg;
		
		try {
			// The false argument makes NanoHTTPD run on non-daemon threads; a start failure is
			// logged and rethrown so the constructor fails for its caller.
			start(SOCKET_READ_TIMEOUT, false);
			Log.d(getClass().getSimpleName(), "####### NanoHttpd started");
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Exception", e);
			throw e;
		}
		
	}

	@Override
	public Response serve(IHTTPSession session) {
		Response response;
		try {
			
			Log.d(getClass().getSimpleName(), "Receive remote request: " + session.getUri());

			// handleRequest returns a two-element list with the status at index 0 and the JSON
			// body at index 1.
			ArrayList result = handleRequest(session);
			
			response = newFixedLengthResponse((Response.Status)result.get(0), "application/json", ((JSONObject)result.get(1)).toString());
			
		} catch (Exception e) {
			
			Log.e(getClass().getSimpleName(), "Exception", e);
			// Also reached when a build method returned null, since calling toString on it throws,
			// and when a required form field is absent.
			response = newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json", "{}");
			
		}
		
		return response;
	}
	
	/**
	 * Produces an object of the form error with code and message inside; returns null if building
	 * the JSON fails.
	 */
	public JSONObject buildErrorResponse(int numErr, String errDescription) {
		
		JSONObject mainObj = new JSONObject();
		JSONObject errorValue = new JSONObject();
		try {

			errorValue.put("code", numErr);
			errorValue.put("message", errDescription);
			
			mainObj.put("error", errorValue);

			
		} catch (JSONException e) {
			
			Log.e(getClass().getSimpleName(), "Exception", e);
			mainObj = null;
			
		}
		
		return mainObj;	
		
	}
	
	/**
	 * Each id is the label's index in the DAO's list, so ids are positions and not stored keys; a
	 * null list still yields a labels array holding one empty object.
	 */
	public JSONObject buildLabelsResponse(String labelType) {
		
		JSONObject mainObj;
		try {

			LabelDao labelDao = new LabelDao(context);
			
			ArrayList<Label> labelsArray = labelDao.getLabelsByType(labelType);
			
			if ( null == labelsArray ) {
				
				JSONArray jsonArray = new JSONArray();
				mainObj = new JSONObject();
				JSONObject subjArray = new JSONObject();
				
				jsonArray.put(subjArray);
				mainObj.put("labels", jsonArray);
				
			} else {
				
				JSONArray jsonArray = new JSONArray();
				mainObj = new JSONObject();
				for ( int i = 0; i < labelsArray.size(); i++ ) {
					
					JSONObject subjArray = new JSONObject();
					subjArray.put("id", i);
					subjArray.put("name", labelsArray.get(i).getLabel());
					
					jsonArray.put(subjArray);
					
				}
				mainObj.put("labels", jsonArray);
				
			}
			
		} catch (JSONException e) {
			
			Log.e(getClass().getSimpleName(), "Exception", e);
			mainObj = null;
			
		}
		
		return mainObj;
		
	}
	
	/**
	 * The body holds only the data field with the credential text.
	 */
	public JSONObject buildDataResponse(String label, String data) {
		
		JSONObject mainObj = new JSONObject();
		try {

			mainObj.put("data", data);
	
		} catch (JSONException e) {
			
			Log.e(getClass().getSimpleName(), "Exception", e);
			mainObj = null;
			
		}
		
		return mainObj;	
		
	}
	
	/**
	 * alive is written as the string true or false, not as a JSON boolean.
	 */
	public JSONObject buildAliveResponse(boolean alive) {
		
		JSONObject mainObj = new JSONObject();
		try {
						
			if ( alive ) mainObj.put("alive", "true"); else mainObj.put("alive", "false");

		
		} catch (JSONException e) {
			
			Log.e(getClass().getSimpleName(), "Exception", e);
			mainObj = null;
			
		}
		
		return mainObj;
		
	}
	
	/**
	 * The token is read before routing, so even the root path needs a token field, or a
	 * JSONException reaches serve. Paths not matched below keep status ACCEPTED and an empty JSON
	 * body.
	 */
	public ArrayList handleRequest(IHTTPSession session) throws IOException, JSONException {
		
		Map<String, String> params = parseFormParams(session);
		JSONObject objData = new JSONObject(params);
		
		JSONObject jsonResult = new JSONObject();
		Response.Status resultStatus = Response.Status.ACCEPTED;
		ArrayList result = new ArrayList();
		
		String token = objData.getString("token");
		
		String deviceToken = DeviceIdentity.getUniqueHash(context);
		
		// The root path answers with error code 404 in the body but HTTP status 400.
		if ( "/".equals(session.getUri()) ) {
			
			String errMessage = "not found";
			jsonResult = buildErrorResponse(404, errMessage);
			
			resultStatus = Response.Status.BAD_REQUEST;
			
			result.add(resultStatus);
			result.add(jsonResult);
			
			return result;
		
		} else if ( "/labels".equals(session.getUri()) ) {
			
			if ( !token.equals(deviceToken) ) {
				
				resultStatus = Response.Status.BAD_REQUEST;
				
				String errMessage = "not authorized";
				jsonResult = buildErrorResponse(451, errMessage);
				
			} else {
								
				// labelType is only read once the token matches, so an unauthorized request needs
				// no such field.
				jsonResult = buildLabelsResponse(objData.getString("labelType"));
				
			}
	
		} else if ( "/alive".equals(session.getUri()) ) {
			
			if ( !token.equals(deviceToken) ) {

				resultStatus = Response.Status.BAD_REQUEST;
				
				// A mismatch answers alive false with status 400 rather than an error object.
				jsonResult = buildAliveResponse(false);
				
			} else {
				
				jsonResult = buildAliveResponse(true);
				
			}
			
		} else if ( "/credentials".equals(session.getUri()) || "/cards".equals(session.getUri()) ) {
			
			if ( !token.equals(deviceToken) ) {
				
				resultStatus = Response.Status.BAD_REQUEST;
				
				String errMessage = "not authorized";
				
				jsonResult = buildErrorResponse(461, errMessage);
				
			} else {
								
				// A missing label field throws here, before the service is asked for anything.
				String label = objData.getString("label");
				
				ArrayList nfcResult = null;
								
				synchronized (this) { // one credential request at a time: the service waits for one credential
				((HttpServerService)service).showCredentialRequest(label);
								
				((HttpServerService)service).waitForCredential(20);
												
				// On timeout the pending request notification is cancelled and the status becomes
				// 400, while jsonResult stays the empty object created above.
				if ( ((HttpServerService)service).isTimedOut() ) {
					
					notificationManager.cancel(((HttpServerService)service).NOTIFICATION_REQUEST_ID);

					nfcResult = new ArrayList();
					nfcResult.add(Response.Status.BAD_REQUEST);
					resultStatus = (Response.Status) nfcResult.get(0);
					
				} else {
																	
				jsonResult = buildDataResponse(label, ((HttpServerService)service).getCredential());
				}
				}
				
			}
			
		}
		
		result.add(resultStatus);
		result.add(jsonResult);

		return result;
            
	}
	
	public Map<String, String> parseFormParams(IHTTPSession session) throws IOException {
		
		// A missing or non-numeric content-length header throws NumberFormatException, so serve
		// answers 400. Lengths above MAX_FORM_LENGTH are refused before any buffer is allocated.
		Integer contentLength = Integer.parseInt(session.getHeaders().get("content-length"));
		if (contentLength > MAX_FORM_LENGTH) {
			throw new IOException("Form of " + contentLength + " bytes refused");
		}
		byte[] buffer = new byte[contentLength];
		// readFully blocks until exactly contentLength bytes arrive, or throws EOFException if the
		// body ends sooner.
		new DataInputStream(session.getInputStream()).readFully(buffer, 0, contentLength);
		
		Map<String, String> params = new HashMap<String,String>();
		
		String strpostdata  = new String(buffer);
		String[] keyPairs = strpostdata.split("\\&");
		for(int i=0;i<keyPairs.length;i++){
			// The limit of 2 keeps further equals signs inside the value, e.g. a=b=c gives key a
			// and value b=c. A pair with no equals sign throws ArrayIndexOutOfBoundsException, and
			// later duplicate keys overwrite earlier ones.
			String[] keyPair = keyPairs[i].split("=", 2);
			params.put(URLDecoder.decode(keyPair[0], "UTF-8"), URLDecoder.decode(keyPair[1], "UTF-8"));		
		}
		
		return params;
		
	}
	
}
