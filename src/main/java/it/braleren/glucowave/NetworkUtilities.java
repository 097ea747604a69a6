/*
 * Sends form-encoded POST requests to a remote log service and turns its JSON replies into plain
 * Java values. Each request method builds a list of name/value pairs and wraps them in a
 * UrlEncodedFormEntity. The pairs are usually login and password first, then a count, then
 * per-item fields indexed as name#0, name#1 and so on. The method posts this to one of the
 * endpoint constants and parses the body only when the status is 200. Every request method calls
 * maybeCreateHttpClient just before executing, which replaces the shared static mHttpClient with a
 * new client carrying 30-second timeouts. Exceptions during the exchange are caught and logged,
 * and the method returns its preset default, so callers can tell failure from success only through
 * the sentinel values in the result.
 */
package it.braleren.glucowave;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides utility methods for communicating with the server.
 */
public class NetworkUtilities {
	/** The tag used to log to adb console. **/
	private static final String TAG = "NetworkUtilities";

	/** Timeout (in ms) we specify for each http request */
	public static final int REGISTRATION_TIMEOUT = 30000;

	/**
	 * Base URL of the remote service; the system property glucowave.base_url points it elsewhere
	 */

	public static final String BASE_URL = System.getProperty("glucowave.base_url", "https://www.sugarlog.example/SugarLog");

	/**
	 * Each endpoint URI is BASE_URL plus a service path, computed once at class initialisation, so
	 * setting the system property after the class has loaded changes none of them.
	 */
	public static final String REGISTER_URI = BASE_URL+ "/RegisterPatientJSonService";
	public static final String AUTH_URI = BASE_URL + "/PatientJSonService";
	
	public static final String GETLOG_URI = BASE_URL + "/GetLogJSonService";
	public static final String GETALL_LOG_URI = BASE_URL + "/GetAllLogJSonService";
	

	
	public static final String ADDLOG_URI = BASE_URL + "/AddLogJSonService";
	public static final String UPLOADLOG_URI = BASE_URL + "/UpdateLogJSonService";
	public static final String DELETELOG_URI = BASE_URL + "/DeleteLogJSonService";
	public static final String UPLOADLOCALITY_URI = BASE_URL + "/UpdateLocalityJSonService";
	public static final String DELLOCALITY_URI = BASE_URL + "/DeleteLocalityJSonService";
	public static final String ADDLOCALITY_URI = BASE_URL + "/AddLocalityJSonService";
	
	public static final String SYNC_URI  = BASE_URL + "/SyncLogJSonService";

	public static final String CHECKISDEMO_URI = BASE_URL + "/CheckIsDemoJSonService";
	public static final String UPGRADE_URI = BASE_URL + "/UpgradeAccountJSonService";

	
	/**
	 * These are the form field names sent to the server; per-item fields get a #index suffix from
	 * the request methods, for example idremoto#0 or nome#1.
	 */
	public static final String PARAM_FAX = "fax";
	public static final String PARAM_MAIL = "mail";
	public static final String PARAM_INDIRIZZO = "indirizzo";
	public static final String PARAM_TELEFONO = "telefono";
	public static final String PARAM_CITTA = "citta";
	public static final String PARAM_IDLOCALE = "idlocale";
	public static final String PARAM_IDREMOTO = "idremoto";
	public static final String PARAM_COMMENTS = "comments";
	public static final String PARAM_NOME = "nome";
	public static final String PARAM_VALUE = "valore";
	public static final String PARAM_PART = "part";
	public static final String PARAM_TIMESTAMP = "timestamp";
	public static final String PARAM_TIMEZONE = "timezone";
	public static final String PARAM_ID = "idpaziente";
	public static final String PARAM_PASSWORD = "password";
	public static final String PARAM_USERNAME = "login";
	public static final String PARAM_COGNOME = "cognome";
	public static final String PARAM_TOTAL = "totale";
	public static final String PARAM_TYPE = "type";
	public static final String PARAM_PROVERSION = "userversion";
	public static final String PARAM_USERSTATUS = "userstatus";

	/**
	 * PARAM_UPDATED has the same value as PARAM_TIMESTAMP, so both produce the identical form key.
	 */
	public static final String PARAM_UPDATED = "timestamp";
	public static final String PARAM_PURCHASETOKEN = "purchasetoken";
	public static final String PARAM_PURCHASETIME = "purchasetime";

	
	public static final String USER_AGENT = "AuthenticationService/1.0";

	/**
	 * This client is shared by all instances and threads; each request method reassigns it through
	 * maybeCreateHttpClient and then executes on it immediately, so it is set whenever a request
	 * runs.
	 */
	private static HttpClient mHttpClient;

	/**
	 * Creates a new http client configured with the request timeouts.
	 */
	public static void maybeCreateHttpClient() {
		// A fresh DefaultHttpClient is built on every call, replacing whatever client was there
		// before, so no connection or setting carries over between requests.
		mHttpClient = new DefaultHttpClient();
		final HttpParams params = mHttpClient.getParams();
		// Connection timeout: at most 30000 ms, that is 30 s, to establish the TCP connection.
		HttpConnectionParams.setConnectionTimeout(params,
				REGISTRATION_TIMEOUT);
		// Socket timeout: at most 30 s of silence while waiting for data on an open connection.
		HttpConnectionParams.setSoTimeout(params, REGISTRATION_TIMEOUT);
		// Connection-manager timeout: at most 30 s to obtain a connection from the client's
		// connection manager.
		ConnManagerParams.setTimeout(params, REGISTRATION_TIMEOUT);
	}

	/**
	 * Runs the given Runnable on a new thread, which is started right away.
	 * 
	 * @param runnable
	 *            - a Runnable that contains the method invocation you want to
	 *            invoke on a separate worker thread.
	 * @return the started thread
	 */
	public static Thread performOnBackgroundThread(final Runnable runnable) {
		// The anonymous Thread subclass only delegates to the given runnable; the thread is
		// already started when returned, so calling start on it again throws
		// IllegalThreadStateException.
		final Thread t = new Thread() {
			@Override
			public void run() {
				runnable.run();
			}
		};
		t.start();
		return t;
	}

	/**
	 * Posts pairs of remote and local ids to SYNC_URI and returns the first integer of the JSON
	 * array reply, or -1 on a non-200 status or any exception. The count comes from idremoto, so
	 * idlocale must hold at least as many entries. Otherwise get throws IndexOutOfBoundsException
	 * while the parameters are being built, outside the try block, and it reaches the caller.
	 */
	public int sync(String username, String password, ArrayList<Integer> idremoto,
			ArrayList<Integer> idlocale, int type) {

		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		int totale = idremoto.size();

		params.add(new BasicNameValuePair(PARAM_USERNAME, username));
		params.add(new BasicNameValuePair(PARAM_PASSWORD, password));
		params.add(new BasicNameValuePair(PARAM_TOTAL, ""+totale));
		params.add(new BasicNameValuePair(PARAM_TYPE, ""+type));
		// For idremoto [12, 15] and idlocale [3, 4] the form carries totale=2, idremoto#0=12,
		// idlocale#0=3, idremoto#1=15, idlocale#1=4.
		for(int i=0;i<idremoto.size(); i++){
			params.add(new BasicNameValuePair(PARAM_IDREMOTO+"#"+i, ""+idremoto.get(i)));
			params.add(new BasicNameValuePair(PARAM_IDLOCALE+"#"+i, ""+idlocale.get(i)));
		}
		int res=-1;


		HttpEntity entity = null;

		try {
			// The checked UnsupportedEncodingException is rethrown as an unchecked AssertionError,
			// so the method needs no throws clause.
			entity = new UrlEncodedFormEntity(params);
		} catch (final UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
		final HttpPost post = new HttpPost(SYNC_URI);
		// The entity's form Content-Type header is copied onto the request explicitly before the
		// body is attached.
		post.addHeader(entity.getContentType());
		post.setEntity(entity);

		maybeCreateHttpClient();

		try {
			final HttpResponse resp = mHttpClient.execute(post);
			// The body is read before the status check, so the response entity is consumed on both
			// the success and the error branch.
			final String response = EntityUtils.toString(resp.getEntity());
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				Log.d(TAG, "Successful authentication");
				final JSONArray r = new JSONArray(response);
				// An empty reply array makes getInt(0) throw; the catch below logs it and the
				// method returns -1.
				res = r.getInt(0);
			} else {
				Log.d(TAG, "Error authenticating" + resp.getStatusLine());
			}
		} catch (final Exception e) {
			Log.d(TAG, "Exception when getting authtoken", e);
		}

		return res;
	}

	/**
	 * Asks CHECKISDEMO_URI for the account state and returns two slots: result[0] is the Integer
	 * userstatus and result[1] the Long expiredate from a JSON object reply. On a non-200 status,
	 * any exception, or a reply missing either key, result[0] is -2 and result[1] is the Integer
	 * 0. The boxed type of result[1] therefore depends on which path was taken.
	 */
	public Object[] getUserStatus(String username, String password){
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair(PARAM_USERNAME, username));
		params.add(new BasicNameValuePair(PARAM_PASSWORD, password));
		Object[] result=new Object[2]; 
		Object[] res = new Object[8];
		res[0]=-1;

		HttpEntity entity = null;

		try {
			entity = new UrlEncodedFormEntity(params);
		} catch (final UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
		final HttpPost post = new HttpPost(CHECKISDEMO_URI);


		post.addHeader(entity.getContentType());
		post.setEntity(entity);

		maybeCreateHttpClient();

		try {
			final HttpResponse resp = mHttpClient.execute(post);

			final String response = EntityUtils.toString(resp.getEntity());
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				Log.d(TAG, "Request processed: response is "+response);
				// This endpoint answers with a JSON object rather than an array; getInt and
				// getLong throw on a missing or non-numeric key, and that exception lands in the
				// catch, which sets -2.
				final JSONObject r = new JSONObject(response);
				result[0]=r.getInt("userstatus");
				result[1]=r.getLong("expiredate");

			}else{
				Log.d(TAG, "server error" + resp.getStatusLine());				
				result[0]= -2;
				result[1]= 0;

			}
		}catch (final Exception e) {
			Log.d(TAG, "Exception when getting authtoken", e);
			result[0]= -2;
			result[1]= 0;
		}
		return result;	
	}
	
	/**
	 * Downloads log data for the given patient id into up to eight slots. Slot 0 holds the leading
	 * integer status, and each later slot holds the strings of the nested JSON array at the same
	 * index. When the request fails, slot 0 stays -1 and the rest stay null. Slots past the end of
	 * a shorter reply also stay null.
	 */
	public Object[] getlog(String username, String password, int idpaziente, int mode){
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair(PARAM_USERNAME, username));
		params.add(new BasicNameValuePair(PARAM_PASSWORD, password));
		params.add(new BasicNameValuePair(PARAM_ID, ""+idpaziente));
		Object[] res = new Object[8];
		res[0]=-1;

		HttpEntity entity = null;

		try {
			entity = new UrlEncodedFormEntity(params);
		} catch (final UnsupportedEncodingException e) {
			// this should never happen.
			throw new AssertionError(e);
		}
		// Create request
		HttpPost post;
		// mode 0 selects GETALL_LOG_URI; every other value, negatives included, selects
		// GETLOG_URI.
		if (mode==0){
			post = new HttpPost(GETALL_LOG_URI);
		}else{
			post = new HttpPost(GETLOG_URI);
		}


		post.addHeader(entity.getContentType());
		post.setEntity(entity);

		maybeCreateHttpClient();

		try {
			final HttpResponse resp = mHttpClient.execute(post);

			final String response = EntityUtils.toString(resp.getEntity());
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Successful response
				Log.d(TAG, "Successful authentication "+response);
				// Example: a reply [1, [a, b], [c]] gives res[0]=1, res[1]=[a, b], res[2]=[c], and
				// slots 3 to 7 remain null.
				final JSONArray r = new JSONArray(response);
				for(int i=0;i<r.length();i++){
					if(i==0){
						res[i] = r.getInt(i);
						// A leading -1 stops parsing at once, returning res with only slot 0 set.
						if (r.getInt(i)==-1) return res;
					}
					else{
						ArrayList<String> tmp = new ArrayList<String>();
						// Every element after the first must itself be an array; getJSONArray
						// throws otherwise, and the catch returns whatever slots were filled so
						// far.
						for(int j=0;j<r.getJSONArray(i).length();j++){
							tmp.add(r.getJSONArray(i).getString(j));
						}
						// A reply of more than eight elements overruns res at index 8; the
						// exception is caught and the first eight slots are returned.
						res[i] = tmp;
					}
				}
			}else{
				// Request failed
				Log.d(TAG, "Error authenticating" + resp.getStatusLine());				
			}
		}catch (final Exception e) {
			Log.d(TAG, "Exception when getting authtoken", e);
		}
		return res;	
	}

	/**
	 * Sends edits to existing localities, one group of seven fields per remote id, to
	 * UPLOADLOCALITY_URI. The reply is parsed like the patient getlog: slot 0 is the status and
	 * later slots are lists of strings. Every string array must be at least as long as idremoto,
	 * which sets the count.
	 */
	public Object[] updatelocality(String username, String password, int[] idremoto, String[] nome, String[] citta,
			String[] indirizzo, String[] telefono, String[] fax,String[] mail) {

		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		int totale = idremoto.length;

		params.add(new BasicNameValuePair(PARAM_USERNAME, username));
		params.add(new BasicNameValuePair(PARAM_PASSWORD, password));
		params.add(new BasicNameValuePair(PARAM_TOTAL, ""+totale));
		for(int i=0;i<totale; i++){
			// Concatenating with the empty string turns a null entry into the text null instead of
			// dropping the field; for idremoto {7} the group is idremoto#0=7, then nome#0 through
			// mail#0.
			params.add(new BasicNameValuePair(PARAM_IDREMOTO+"#"+i, ""+(idremoto[i]+"")));			
			params.add(new BasicNameValuePair(PARAM_NOME+"#"+i, ""+(nome[i]+"")));
			params.add(new BasicNameValuePair(PARAM_CITTA+"#"+i, ""+(citta[i]+"")));
			params.add(new BasicNameValuePair(PARAM_INDIRIZZO+"#"+i, ""+(indirizzo[i]+"")));
			params.add(new BasicNameValuePair(PARAM_TELEFONO+"#"+i, ""+(telefono[i]+"")));
			params.add(new BasicNameValuePair(PARAM_FAX+"#"+i, ""+(fax[i]+"")));
			params.add(new BasicNameValuePair(PARAM_MAIL+"#"+i, ""+(mail[i]+"")));

		}
		// Only three slots exist, so a reply with more than three elements throws at index 3 and
		// the catch returns the first three.
		Object[] res = new Object[3];
		res[0]=-1;


		HttpEntity entity = null;

		try {
			entity = new UrlEncodedFormEntity(params);
		} catch (final UnsupportedEncodingException e) {
			// this should never happen.
			throw new AssertionError(e);
		}
		// Create request
		final HttpPost post = new HttpPost(UPLOADLOCALITY_URI);

		post.addHeader(entity.getContentType());
		post.setEntity(entity);

		maybeCreateHttpClient();

		try {
			final HttpResponse resp = mHttpClient.execute(post);
			final String response = EntityUtils.toString(resp.getEntity());
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Successful response
				Log.d(TAG, "Successful authentication");
				final JSONArray r = new JSONArray(response);
				for(int i=0;i<r.length();i++){
					if(i==0){
						res[i] = r.getInt(i);
						if (r.getInt(i)==-1) return res;
					}
					else{
						ArrayList<String> tmp = new ArrayList<String>();
						for(int j=0;j<r.getJSONArray(i).length();j++){
							tmp.add(r.getJSONArray(i).getString(j));
						}
						res[i] = tmp;
					}
				}
			}else{
				// Request failed
				Log.d(TAG, "Error authenticating" + resp.getStatusLine());				
			}
		}catch (final Exception e) {
			Log.d(TAG, "Exception when getting authtoken", e);
		}
		return res;	
	}

	/**
	 * Asks DELLOCALITY_URI to delete the localities with the given remote ids and returns the
	 * first integer of the reply.
	 */
	public int deleteLocality(String username, String password, int[] idremoto) {

		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		int totale = idremoto.length;
		// Unlike the other methods the default here is 1, returned on a non-200 status, an empty
		// reply array or any exception.
		int res = 1;

		params.add(new BasicNameValuePair(PARAM_USERNAME, username));
		params.add(new BasicNameValuePair(PARAM_PASSWORD, password));
		params.add(new BasicNameValuePair(PARAM_TOTAL, ""+totale));
		for(int i=0;i<totale; i++){
			params.add(new BasicNameValuePair(PARAM_IDREMOTO+"#"+i, ""+(idremoto[i]+"")));			
		}


		HttpEntity entity = null;

		try {
			entity = new UrlEncodedFormEntity(params);
		} catch (final UnsupportedEncodingException e) {
			// this should never happen.
			throw new AssertionError(e);
		}
		// Create request
		final HttpPost post = new HttpPost(DELLOCALITY_URI);

		post.addHeader(entity.getContentType());
		post.setEntity(entity);

		maybeCreateHttpClient();

		try {
			final HttpResponse resp = mHttpClient.execute(post);
			final String response = EntityUtils.toString(resp.getEntity());
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Successful response
				Log.d(TAG, "Successful authentication");
				final JSONArray r = new JSONArray(response);
				// The length check lets an empty array keep the default 1 instead of throwing.
				if(r.length()>0){
					res = r.getInt(0);
				}
			}else{
				// Request failed
				Log.d(TAG, "Error authenticating" + resp.getStatusLine());				
			}
		}catch (final Exception e) {
			Log.d(TAG, "Exception when getting authtoken", e);
		}
		return res;	
	}


	/**
	 * Creates localities on the server, one group of fields per local id, and returns the status
	 * in slot 0 and integer lists in later slots. The array-length rule and the three-slot limit
	 * are the same as in updatelocality.
	 */
	public Object[] addlocality(String username, String password, int[] idlocale, String[] nome, String[] citta,
			String[] indirizzo, String[] telefono, String[] fax, String[] mail) {

		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		int totale = idlocale.length;

		params.add(new BasicNameValuePair(PARAM_USERNAME, username));
		params.add(new BasicNameValuePair(PARAM_PASSWORD, password));
		params.add(new BasicNameValuePair(PARAM_TOTAL, ""+totale));
		for(int i=0;i<totale; i++){
			params.add(new BasicNameValuePair(PARAM_IDLOCALE+"#"+i, ""+(idlocale[i]+"")));			
			params.add(new BasicNameValuePair(PARAM_NOME+"#"+i, ""+(nome[i]+"")));
			params.add(new BasicNameValuePair(PARAM_CITTA+"#"+i, ""+(citta[i]+"")));
			params.add(new BasicNameValuePair(PARAM_INDIRIZZO+"#"+i, ""+(indirizzo[i]+"")));
			params.add(new BasicNameValuePair(PARAM_TELEFONO+"#"+i, ""+(telefono[i]+"")));
			params.add(new BasicNameValuePair(PARAM_FAX+"#"+i, ""+(fax[i]+"")));
			params.add(new BasicNameValuePair(PARAM_MAIL+"#"+i, ""+(mail[i]+"")));
		}
		Object[] res = new Object[3];
		res[0]=-1;


		HttpEntity entity = null;

		try {
			entity = new UrlEncodedFormEntity(params);
		} catch (final UnsupportedEncodingException e) {
			// this should never happen.
			throw new AssertionError(e);
		}
		// Create request
		final HttpPost post = new HttpPost(ADDLOCALITY_URI);

		post.addHeader(entity.getContentType());
		post.setEntity(entity);

		maybeCreateHttpClient();

		try {
			final HttpResponse resp = mHttpClient.execute(post);
			final String response = EntityUtils.toString(resp.getEntity());
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Successful response
				Log.d(TAG, "Successful authentication");
				final JSONArray r = new JSONArray(response);
				for(int i=0;i<r.length();i++){
					if(i==0){
						res[i] = r.getInt(i);
						if (r.getInt(i)==-1) return res;
					}
					else{
						// Nested values are read with getInt here, so each must be a number or
						// numeric string; anything else throws, and the catch returns the slots
						// filled so far.
						ArrayList<Integer> tmp = new ArrayList<Integer>();
						for(int j=0;j<r.getJSONArray(i).length();j++){
							tmp.add(r.getJSONArray(i).getInt(j));
						}
						res[i] = tmp;
					}
				}
			}else{
				// Request failed
				Log.d(TAG, "Error authenticating" + resp.getStatusLine());				
			}
		}catch (final Exception e) {
			Log.d(TAG, "Exception when getting authtoken", e);
		}
		return res;	
	}

	/**
	 * This overload sends only login and password and always posts to GETLOG_URI. Unlike the
	 * patient overload, it reads nested arrays as integer lists, into up to eight slots.
	 */
	public Object[] getlog(String username, String password){
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair(PARAM_USERNAME, username));
		params.add(new BasicNameValuePair(PARAM_PASSWORD, password));
		Object[] res = new Object[8];
		res[0]=-1;

		HttpEntity entity = null;

		try {
			entity = new UrlEncodedFormEntity(params);
		} catch (final UnsupportedEncodingException e) {
			// this should never happen.
			throw new AssertionError(e);
		}
		// Create request
		final HttpPost post = new HttpPost(GETLOG_URI);


		post.addHeader(entity.getContentType());
		post.setEntity(entity);

		maybeCreateHttpClient();

		try {
			final HttpResponse resp = mHttpClient.execute(post);

			final String response = EntityUtils.toString(resp.getEntity());
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Successful response
				Log.d(TAG, "Successful authentication");
				final JSONArray r = new JSONArray(response);
				for(int i=0;i<r.length();i++){
					if(i==0){
						res[i] = r.getInt(i);
						if (r.getInt(i)==-1) return res;
					}
					else{
						ArrayList<Integer> tmp = new ArrayList<Integer>();
						for(int j=0;j<r.getJSONArray(i).length();j++){
							tmp.add(r.getJSONArray(i).getInt(j));
						}
						res[i] = tmp;
					}
				}
			}else{
				// Request failed
				Log.d(TAG, "Error authenticating" + resp.getStatusLine());				
			}
		}catch (final Exception e) {
			Log.d(TAG, "Exception when getting authtoken", e);
		}
		return res;	
	}

	/**
	 * Posts the remote ids to DELETELOG_URI and parses the reply into three slots with integer
	 * lists, as addlocality does. An empty idremoto still sends a request carrying totale=0.
	 */
	public Object[] deletelog(String username, String password, int[] idremoto) {

		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		int totale = idremoto.length;

		params.add(new BasicNameValuePair(PARAM_USERNAME, username));
		params.add(new BasicNameValuePair(PARAM_PASSWORD, password));
		params.add(new BasicNameValuePair(PARAM_TOTAL, ""+totale));
		for(int i=0;i<totale; i++){
			params.add(new BasicNameValuePair(PARAM_IDREMOTO+"#"+i, ""+(idremoto[i]+"")));			
		}
		Object[] res = new Object[3];
		res[0]=-1;


		HttpEntity entity = null;

		try {
			entity = new UrlEncodedFormEntity(params);
		} catch (final UnsupportedEncodingException e) {
			// this should never happen.
			throw new AssertionError(e);
		}
		// Create request
		final HttpPost post = new HttpPost(DELETELOG_URI);


		post.addHeader(entity.getContentType());
		post.setEntity(entity);

		maybeCreateHttpClient();

		try {
			final HttpResponse resp = mHttpClient.execute(post);
			final String response = EntityUtils.toString(resp.getEntity());
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Successful response
				Log.d(TAG, "Successful authentication");
				final JSONArray r = new JSONArray(response);
				for(int i=0;i<r.length();i++){
					if(i==0){
						res[i] = r.getInt(i);
						if (r.getInt(i)==-1) return res;
					}
					else{
						ArrayList<Integer> tmp = new ArrayList<Integer>();
						for(int j=0;j<r.getJSONArray(i).length();j++){
							tmp.add(r.getJSONArray(i).getInt(j));
						}
						res[i] = tmp;
					}
				}
			}else{
				// Request failed
				Log.d(TAG, "Error authenticating" + resp.getStatusLine());				
			}
		}catch (final Exception e) {
			Log.d(TAG, "Exception when getting authtoken", e);
		}
		return res;	
	}


	/**
	 * Sends changed log entries, one group of five fields per remote id, to UPLOADLOG_URI. valori,
	 * partedelgiorno, data_del_log and comments must each be at least as long as idremoto, or
	 * building the form throws before any request is made.
	 */
	public Object[] uploadlog(String username, String password, int[] idremoto, int[] valori, int[] partedelgiorno,
			Calendar[] data_del_log, String[] comments) {

		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		int totale = idremoto.length;

		params.add(new BasicNameValuePair(PARAM_USERNAME, username));
		params.add(new BasicNameValuePair(PARAM_PASSWORD, password));
		params.add(new BasicNameValuePair(PARAM_TOTAL, ""+totale));
		for(int i=0;i<totale; i++){
			params.add(new BasicNameValuePair(PARAM_IDREMOTO+"#"+i, ""+(idremoto[i]+"")));			
			params.add(new BasicNameValuePair(PARAM_VALUE+"#"+i, ""+(valori[i]+"")));
			params.add(new BasicNameValuePair(PARAM_PART+"#"+i, ""+(partedelgiorno[i]+"")));
			// comments[i] is passed as is, without the empty-string concatenation used for the
			// other fields.
			params.add(new BasicNameValuePair(PARAM_COMMENTS+"#"+i, comments[i]));
			// getTimeInMillis yields epoch milliseconds regardless of the Calendar's time zone; a
			// null Calendar entry throws NullPointerException before the request is sent.
			params.add(new BasicNameValuePair(PARAM_TIMESTAMP+"#"+i, ""+(data_del_log[i].getTimeInMillis()+"")));
		}
		Object[] res = new Object[3];
		res[0]=-1;


		HttpEntity entity = null;

		try {
			entity = new UrlEncodedFormEntity(params);
		} catch (final UnsupportedEncodingException e) {
			// this should never happen.
			throw new AssertionError(e);
		}
		// Create request
		final HttpPost post = new HttpPost(UPLOADLOG_URI);


		post.addHeader(entity.getContentType());
		post.setEntity(entity);

		maybeCreateHttpClient();

		try {
			final HttpResponse resp = mHttpClient.execute(post);
			final String response = EntityUtils.toString(resp.getEntity());
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Successful response
				Log.d(TAG, "Successful authentication");
				final JSONArray r = new JSONArray(response);
				for(int i=0;i<r.length();i++){
					if(i==0){
						res[i] = r.getInt(i);
						if (r.getInt(i)==-1) return res;
					}
					else{
						ArrayList<Integer> tmp = new ArrayList<Integer>();
						for(int j=0;j<r.getJSONArray(i).length();j++){
							tmp.add(r.getJSONArray(i).getInt(j));
						}
						res[i] = tmp;
					}
				}
			}else{
				// Request failed
				Log.d(TAG, "Error authenticating" + resp.getStatusLine());				
			}
		}catch (final Exception e) {
			Log.d(TAG, "Exception when getting authtoken", e);
		}
		return res;	
	}

	/**
	 * Uses the same layout as uploadlog but is keyed by local id and posted to ADDLOG_URI. Inside
	 * each group the timestamp precedes the comments, which leaves the form keys unchanged.
	 */
	public Object[] addlog(String username, String password, int[] idlocale, int[] valori, int[] partedelgiorno,
			Calendar[] data_del_log, String[] comments) {

		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		int totale = idlocale.length;

		params.add(new BasicNameValuePair(PARAM_USERNAME, username));
		params.add(new BasicNameValuePair(PARAM_PASSWORD, password));
		params.add(new BasicNameValuePair(PARAM_TOTAL, ""+totale));
		for(int i=0;i<totale; i++){
			params.add(new BasicNameValuePair(PARAM_IDLOCALE+"#"+i, ""+(idlocale[i]+"")));			
			params.add(new BasicNameValuePair(PARAM_VALUE+"#"+i, ""+(valori[i]+"")));
			params.add(new BasicNameValuePair(PARAM_PART+"#"+i, ""+(partedelgiorno[i]+"")));
			params.add(new BasicNameValuePair(PARAM_TIMESTAMP+"#"+i, ""+(data_del_log[i].getTimeInMillis()+"")));
			params.add(new BasicNameValuePair(PARAM_COMMENTS+"#"+i, comments[i]));
		}
		Object[] res = new Object[3];
		res[0]=-1;


		HttpEntity entity = null;

		try {
			entity = new UrlEncodedFormEntity(params);
		} catch (final UnsupportedEncodingException e) {
			// this should never happen.
			throw new AssertionError(e);
		}
		// Create request
		final HttpPost post = new HttpPost(ADDLOG_URI);


		post.addHeader(entity.getContentType());
		post.setEntity(entity);

		maybeCreateHttpClient();

		try {
			Log.d("qua", "qua3");
			final HttpResponse resp = mHttpClient.execute(post);
			final String response = EntityUtils.toString(resp.getEntity());
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Successful response
				Log.d(TAG, "Successful authentication");
				final JSONArray r = new JSONArray(response);
				for(int i=0;i<r.length();i++){
					if(i==0){
						res[i] = r.getInt(i);
						if (r.getInt(i)==-1) return res;
					}
					else{
						ArrayList<Integer> tmp = new ArrayList<Integer>();
						for(int j=0;j<r.getJSONArray(i).length();j++){
							tmp.add(r.getJSONArray(i).getInt(j));
						}
						res[i] = tmp;
					}
				}
			}else{
				// Request failed
				Log.d(TAG, "Error authenticating" + resp.getStatusLine());				
			}
		}catch (final Exception e) {
			Log.d(TAG, "Exception when getting authtoken", e);
		}
		return res;	
	}
	/**
	 * @param mail
	 *            The user's mail address
	 * @param password
	 *            The user's password
	 * @param nome
	 *            The user's name
	 * @return int[] The values returned by the server, {-1,-1} on failure.
	 */
	public int[] register(String mail, String password, String nome) {

		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_MAIL, mail));
		// The default locale's string form, such as it_IT, is what gets sent under the timezone
		// key.
		Locale loc = Locale.getDefault();
		params.add(new BasicNameValuePair(PARAM_TIMEZONE, loc.toString() ));
		params.add(new BasicNameValuePair(PARAM_PASSWORD, password));
		params.add(new BasicNameValuePair(PARAM_NOME, nome));
		// userversion is always sent as 0 here.
		params.add(new BasicNameValuePair(PARAM_PROVERSION, "0"));
		int[] res={-1,-1};

		HttpEntity entity = null;

		try {
			entity = new UrlEncodedFormEntity(params);
		} catch (final UnsupportedEncodingException e) {
			// this should never happen.
			throw new AssertionError(e);
		}
		// Create registration request
		final HttpPost post = new HttpPost(REGISTER_URI);


		post.addHeader(entity.getContentType());
		post.setEntity(entity);

		maybeCreateHttpClient();

		try {
			final HttpResponse resp = mHttpClient.execute(post);
			final String response = EntityUtils.toString(resp.getEntity());
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Successful response
				Log.d(TAG, "Successful authentication");
				final JSONArray r = new JSONArray(response);
				// Reply integers are copied in order: [42] gives {42, -1}, while a reply longer
				// than two throws at index 2, and the catch returns the two values already copied.
				for(int i=0;i<r.length();i++){
					res[i] = r.getInt(i);
				}
			}else{
				// Request failed
				Log.d(TAG, "Error authenticating" + resp.getStatusLine());				
			}
		}catch (final Exception e) {
			Log.d(TAG, "Exception when getting authtoken", e);
		}
		return res;
	}

	/**
	 * Reports a purchase to UPGRADE_URI with the requested userstatus, token and purchase time,
	 * and returns up to two integers from the array reply, {-1,-1} by default.
	 */
	public int[] upgradeAccount(String mail, String password, int userstatus, String purhcaseToken, long purchaseTime) {

		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_USERNAME, mail));
		params.add(new BasicNameValuePair(PARAM_PASSWORD, password));
		Log.d(TAG, "Upgrade request: username="+mail+" to "+userstatus);
		params.add(new BasicNameValuePair(PARAM_USERSTATUS, userstatus+""));
		// Concatenation turns a null token into the text null rather than omitting the field.
		params.add(new BasicNameValuePair(PARAM_PURCHASETOKEN, purhcaseToken+""));
		params.add(new BasicNameValuePair(PARAM_PURCHASETIME, purchaseTime+""));
		Log.d(TAG, "Upgrade request: username="+mail+" to "+userstatus);
		int[] res={-1,-1};

		HttpEntity entity = null;

		try {
			entity = new UrlEncodedFormEntity(params);
		} catch (final UnsupportedEncodingException e) {
			// this should never happen.
			throw new AssertionError(e);
		}
		// Create upgrade request
		final HttpPost post = new HttpPost(UPGRADE_URI);
		

		post.addHeader(entity.getContentType());
		post.setEntity(entity);

		maybeCreateHttpClient();

		try {
			final HttpResponse resp = mHttpClient.execute(post);
			final String response = EntityUtils.toString(resp.getEntity());
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Successful response
				Log.d(TAG, "Successful authentication");
				final JSONArray r = new JSONArray(response);
				for(int i=0;i<r.length();i++){
					// As in register, a short reply keeps -1 in the unfilled slot and a reply of
					// three or more elements ends in the catch after two copies.
					res[i] = r.getInt(i);
				}
			}else{
				// Request failed
				Log.d(TAG, "Error authenticating" + resp.getStatusLine());				
			}
		}catch (final Exception e) {
			Log.d(TAG, "Exception when getting authtoken", e);
		}
		return res;
	}
	/**
	 * @param username
	 *            The user's username
	 * @param password
	 *            The user's password
	 * @return int[] The values returned by the server, {-1,-1} on failure.
	 */
	public int[] authenticate(String username, String password) {
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_USERNAME, username));
		params.add(new BasicNameValuePair(PARAM_PASSWORD, password));
		// Example: a 200 reply [42, 1] yields {42, 1}; a non-200 status, a non-JSON body or a
		// network error leaves {-1, -1}.
		int[] res={-1,-1};

		HttpEntity entity = null;

		try {
			entity = new UrlEncodedFormEntity(params);
		} catch (final UnsupportedEncodingException e) {
			// this should never happen.
			throw new AssertionError(e);
		}
		// Create authentication request
		final HttpPost post = new HttpPost(AUTH_URI);


		post.addHeader(entity.getContentType());
		post.setEntity(entity);

		maybeCreateHttpClient();

		try {
			final HttpResponse resp = mHttpClient.execute(post);

			final String response = EntityUtils.toString(resp.getEntity());
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Successful login
				Log.d(TAG, "Successful authentication");
				final JSONArray r = new JSONArray(response);
				for(int i=0;i<r.length();i++){
					res[i] = r.getInt(i);
				}
			}else{
				// Authentication failed for some other reason
				Log.d(TAG, "Error authenticating" + resp.getStatusLine());				
			}
		}catch (final Exception e) {
			Log.d(TAG, "Exception when getting authtoken", e);
		}
		return res;
	}
}
