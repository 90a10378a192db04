/*
 * Runs the login screen, which signs a user in either with a username and password checked by a
 * remote checkLogin endpoint or through Facebook. Each successful path stores the result in the
 * static user field and opens FestivalOverviewActivity. onCreate wires the buttons, starts push
 * registration when no key is stored, restores remember-me data (which can start an automatic
 * login) and plays the pass animation. Password logins run checkLogin on a worker thread; when the
 * request throws, loginOffline compares the typed data with the last successful response cached in
 * the "LineApp" preferences. The Facebook flow runs pressedFacebook, then MeRequestListener, then
 * getUserFb, and every path shares the dialog field, which showProgressDialog sets and the login
 * paths cancel.
 */
package com.velravia.festivalplanner;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velravia.library.BaseRequestListener;
import com.velravia.library.BetterActivity;
import com.velravia.library.FacebookConnector;
import com.velravia.library.SessionEvents;
import com.velravia.library.Support;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FestivalPlannerActivity extends BetterActivity {
    
    Context baseContext;

    private static final String FACEBOOK_APPID = "YOUR_FACEBOOK_APP_ID";
    
    private static final String FACEBOOK_PERMISSION = "publish_stream";
    private static final String FACEBOOK_PERMISSION_EMAIL = "email";
    private static final String FACEBOOK_PERMISSION_BIRTHDAY = "user_birthday";

    private FacebookConnector facebookConnector;
    private SessionEvents.AuthListener listener; 
    private ProgressDialog dialog;
    private String errorString;
    private TextView nameText,passText;
    /**
     * 1 when remember-me is on and 0 when off; it always mirrors the visibility of
     * rememberMeButton, and checkLogin reads it to decide whether to save or clear the stored
     * credentials.
     */
    private int rememberMeCheck;
    /**
     * Set by every successful login path (server response, cached offline data or Facebook) just
     * before the overview screen starts; being static it stays reachable after this activity calls
     * finish().
     */
    public static User user;
    /**
     * Raw text of the last response handed to MeRequestListener, kept before getUserFb runs so it
     * stays reachable once another activity is on screen.
     */
    public static String responseBodyFb;   

    /**
     * Fallback used when checkLogin's request throws. It rebuilds a User from the cached
     * "userResponse" string and compares the username and the md5 of the typed password with it,
     * both ignoring case. On a match it opens the overview without any network access; otherwise
     * it shows the credentials error.
     */
    private void loginOffline(){
        
        ArrayList<String> loginData = getUserNameAndPAssword(); 
        String username = loginData.get(0);
        String password = Support.md5(loginData.get(1));
        
        SharedPreferences pref = getSharedPreferences("LineApp",MODE_PRIVATE);
        // An empty string means no online login has ever succeeded on this device, so there is
        // nothing to compare against and the error dialog follows.
        if(!pref.getString("userResponse","").equals("")){           
            User _temp = new User(pref.getString("userResponse",""));          
            if(_temp.getUsername().equalsIgnoreCase(username) && _temp.getPassword().equalsIgnoreCase(password)){              
                Log.d("Logged In", "Logged into Festival with backup data");
                user = _temp;
                Intent i = new Intent(this, FestivalOverviewActivity.class);
                    startActivity(i);
                    finish();    
                    // Returning here keeps the error dialog below from showing after a successful
                    // offline login.
                    return;
            }
        }        
        // This method runs on the login worker thread, so the dialog has to be posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            public void run() {
                createLoginErrorMessage();
            }
        });
    }
    
    /**
     * Blocking login request, always started on a worker thread by the login button or
     * loginOnRememberMe. The remember-me choice is saved or cleared first, so it is stored whether
     * or not the login succeeds. The username (URL-encoded), the md5 of the password and the push
     * registration key go to the server as query parameters. checkLoginResponse judges the reply;
     * any protocol, timeout or IO exception hands over to loginOffline, and the progress dialog is
     * cancelled at the end of every path.
     */
    private void checkLogin() {
        ArrayList<String> loginData = getUserNameAndPAssword(); 
        String username = loginData.get(0);
        String password = Support.md5(loginData.get(1));
        String uuid = getRegistrationKey();
        boolean loggedIn = false;  
            
        if(!loggedIn){          
            
            if(rememberMeCheck == 1){
                saveRememberMe();
            }else{deleteRememberMe();}
            
            // The 10-second connect and read timeouts go into httpParams, which is attached to the
            // request at 115; the client itself is built from the separate, empty p.
            int TIMEOUT_MILLISEC = 10000;
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams,TIMEOUT_MILLISEC);
            HttpConnectionParams.setSoTimeout(httpParams,TIMEOUT_MILLISEC);                             
            HttpParams p = new BasicHttpParams();

            HttpClient httpclient = new DefaultHttpClient(p); 
            // creating POST request:
            String url = "http://festival-backend.example/festival_app/FestivalApp/checkLogin.php?username=" +
            Uri.encode(username) + "&password=" + password + "&uuid=" + uuid;
            
            HttpPost httppost = new HttpPost(url);  
            httppost.setParams(httpParams);
            
            try{
                // executing request: 
                ResponseHandler<String> responseHandler = new BasicResponseHandler();  
                // BasicResponseHandler returns the body as a string and throws
                // HttpResponseException, a ClientProtocolException, for status codes of 300 and
                // above, so a server error status also ends in loginOffline.
                String responseBody = httpclient.execute(httppost, responseHandler); 
                
                if(checkLoginResponse(responseBody) == true){ 
                    user = new User(responseBody);
                    
                    Log.d("login", "login success");
                    Log.d("login", "login responseBody = " + responseBody);
                    Log.d("login", "login user = " + user.getLastname());
                    
                    SharedPreferences pref = getSharedPreferences("LineApp",MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    // Caching the serialized user lets loginOffline rebuild it later when the
                    // server cannot be reached.
                    editor.putString("userResponse", user.saveData());
                    editor.commit();               
                    
                    Intent i = new Intent(this, FestivalOverviewActivity.class);
                    startActivity(i);
                    // finish() takes the login screen off the back stack, so Back on the overview
                    // does not return here.
                    finish();
                }else{
                    runOnUiThread(new Runnable() {
                        public void run() {
                            createLoginErrorMessage();
                        }
                    });
                }               
            } catch (ClientProtocolException e) {  
                loginOffline();  
            } catch (ConnectTimeoutException e) { 
                loginOffline();     
            } catch (IOException e) {
                loginOffline();
            }          
        }    
        dialog.cancel();
    }
    
    /**
     * Treats the body as a JSON array whose first object is the user record. Three or more keys
     * count as success: for example [{"a":1,"b":2}] gives false, while [{"a":1,"b":2,"c":3}] gives
     * true. A body that is not a JSON array, or an empty array, where getJSONObject(0) throws
     * JSONException, also gives false.
     */
    private boolean checkLoginResponse(String responseBody){
        JSONArray jArray;
        try {
            jArray = new JSONArray(responseBody);
            
            Log.d("login", "check responseBody = " + responseBody);
            
            JSONObject jObj = jArray.getJSONObject(0);
            Log.d("login", "check login Length = " + jObj.length());
            
            if(jObj.length() <= 2){
                Log.d("login", "check login Length <= 2 == true");
                return false;
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            return false;
        }  
        return true;
    }
    
    /**
     * Reads the push registration key from the "FestivalPlanner" preferences, under the key name
     * that Support.getRegistrationKey() returns. It returns "" when nothing is stored;
     * checkAndroidRegistration takes that as not registered, and the login requests then send an
     * empty uuid.
     */
    private String getRegistrationKey(){
        SharedPreferences pref = getSharedPreferences("FestivalPlanner",MODE_PRIVATE);
        String registrationKey = pref.getString(Support.getRegistrationKey(), "");
        Log.d("login", "getRegistrationKey = " + registrationKey);
        return registrationKey;
    }
    
    /**
     * Returns the raw field texts as [username, password] in that order; every caller depends on
     * that order by using index 0 and index 1.
     */
    private ArrayList<String> getUserNameAndPAssword(){
        
        ArrayList<String> array = new ArrayList<String>();
        
        EditText usernametextField = (EditText) findViewById(R.id.usernameTextField);
        String username = usernametextField.getText().toString();
        array.add(username);

        EditText passwordTextField = (EditText) findViewById(R.id.passwordTextField);
        String password = passwordTextField.getText().toString();           
        array.add(password);
        
        return array;   
    }
  
    /**
     * With a valid Facebook session, the profile is requested straight away. Otherwise an auth
     * listener is registered that requests the profile once authorization succeeds, and then the
     * login flow starts. Either way, MeRequestListener continues the flow asynchronously. The
     * dialog is cancelled as soon as the request or login has been started, not when the response
     * arrives.
     */
    private void pressedFacebook(){
        showProgressDialog("Please Wait..","login with facebook");
        if (facebookConnector.getFacebook().isSessionValid()) {
            Log.d("login", "facebook0.01");
            facebookConnector.requestMe(new MeRequestListener());
        }else{
            Log.d("login", "facebook0.02");
            // Keeping the listener in a field means repeated presses register only one auth
            // listener with SessionEvents.
            if (listener == null) {
                Log.d("login", "facebook0.03");
                listener = new SessionEvents.AuthListener() {
                    public void onAuthSucceed() {
                        Log.d("login", "facebook0.1");
                        facebookConnector.requestMe(new MeRequestListener());
                    }

                    public void onAuthFail(String error) {
                        Log.d("login", "FAIL: " + error);
                    }
                };
                SessionEvents.addAuthListener(listener);
            }
            Log.d("login", "facebook0.3");
            facebookConnector.login();            
        }
        if (dialog != null) {            
            dialog.cancel();
        }
    }

    /**
     * Creates a dialog, so it must run on the UI thread; the worker-thread callers post it through
     * runOnUiThread.
     */
    public void createLoginErrorMessage(){
        new AlertDialog.Builder(FestivalPlannerActivity.this)
        .setTitle("Error")
        .setMessage("The credentials do not match. Please try again.")
        .setNegativeButton("Ok", null).show();
    }
    /**
     * Asks the checkLoginFb endpoint whether the Facebook id belongs to an account, and sends the
     * push key along with it. It uses Support.checkLoginResponse rather than this class's own
     * check. On success it sets user, opens the overview and finishes. Otherwise it opens
     * FestivalRegisterFbActivity and keeps this screen underneath. Network exceptions are caught
     * with no action, so only the dialog cancel follows.
     */
    private void getUserFb(String facebook_id){
        String uuid = getRegistrationKey();
        
        int TIMEOUT_MILLISEC = 10000;
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams,TIMEOUT_MILLISEC);
        HttpConnectionParams.setSoTimeout(httpParams,TIMEOUT_MILLISEC);                             
        HttpParams p = new BasicHttpParams();
        HttpClient httpclient = new DefaultHttpClient(p); 
        String url = "http://festival-backend.example/festival_app/FestivalApp/checkLoginFb.php?facebook_id=" + facebook_id + "&uuid=" + uuid;
        // creating POST request:
        HttpPost httppost = new HttpPost(url);  
        httppost.setParams(httpParams);
        
        Log.d("login", "fb login url = " + url);
        
        try {
        // executing request: 
        ResponseHandler<String> responseHandler = new BasicResponseHandler();  
        String responseBody = httpclient.execute(httppost, responseHandler); 
       
        Log.d("login", "getUserFb response = " + responseBody);
        
        if(Support.checkLoginResponse(responseBody) == true){
            user = new User(responseBody);
           
            Intent i = new Intent(this, FestivalOverviewActivity.class);
            startActivity(i);
            finish();    
        }else{
            // finish() is not called here, so the login screen stays below the Facebook
            // registration screen on the back stack.
            Intent i = new Intent(this, FestivalRegisterFbActivity.class);
            startActivity(i);    
        }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
        dialog.cancel();       
    }

    /**
     * Posts to the checkLoginFb endpoint with no query parameters and handles the reply like
     * checkLogin, but it neither caches the response nor finishes this activity, and network
     * exceptions are caught with no further action.
     */
    public void registerUserFb(){

        Log.d("login", "register user fb");
        int TIMEOUT_MILLISEC = 10000;
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams,TIMEOUT_MILLISEC);
        HttpConnectionParams.setSoTimeout(httpParams,TIMEOUT_MILLISEC);                             
        HttpParams p = new BasicHttpParams();
        HttpClient httpclient = new DefaultHttpClient(p); 
        String url = "http://festival-backend.example/festival_app/FestivalApp/checkLoginFb.php?";
        // creating POST request:
        HttpPost httppost = new HttpPost(url);  
        httppost.setParams(httpParams);
        
        try {
        // executing request: 
        ResponseHandler<String> responseHandler = new BasicResponseHandler();  
        String responseBody = httpclient.execute(httppost, responseHandler); 
        
        if(checkLoginResponse(responseBody) == true){ 
            user = new User(responseBody);
            Log.d("login", "login responseBody = " + responseBody);
            Intent i = new Intent(this, FestivalOverviewActivity.class);
            startActivity(i);
        }else{
            runOnUiThread(new Runnable() {
                public void run() {
                    createLoginErrorMessage();
                }
            });
        }
     
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
    }
    
    /**
     * If the "rememberMe" preferences hold a username, it fills both fields, shows the checkmark,
     * sets the flag to 1 and calls loginOnRememberMe, which may log in automatically. The stored
     * password is the field text itself, so checkLogin hashes it just like a typed one.
     */
    public void getRememberMe(){
        ImageButton rememberMeButton = (ImageButton) findViewById(R.id.rememberMeButton);
        
        String username = null,password = null;
        
        SharedPreferences pref = getSharedPreferences("rememberMe", MODE_PRIVATE);
        if(pref.contains("username")){
            rememberMeCheck = 1;            
            rememberMeButton.setVisibility(View.VISIBLE);
            
            username = pref.getString("username", "");
            password = pref.getString("password", "");
            
            EditText usernametextField = (EditText) findViewById(R.id.usernameTextField);
            usernametextField.setText(username);

            EditText passwordTextField = (EditText) findViewById(R.id.passwordTextField);
            passwordTextField.setText(password);    
            
            loginOnRememberMe();
        }else{
            rememberMeButton.setVisibility(View.INVISIBLE);
            rememberMeCheck = 0;
        }
        
        Log.d("rememberMe", "rememberMe username = " + username);
        
    }
    
    /**
     * Stores the current field contents; checkLogin calls it before sending its request.
     */
    public void saveRememberMe(){
        ArrayList<String> loginData = getUserNameAndPAssword(); 
        
        SharedPreferences pref = getSharedPreferences("rememberMe", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("username", loginData.get(0));
        editor.putString("password", loginData.get(1));
        editor.commit(); 
    }
    /**
     * Removes both keys; getRememberMe decides whether remember-me is active only from whether
     * "username" is present.
     */
    public void deleteRememberMe(){
        SharedPreferences pref = getSharedPreferences("rememberMe", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("username");
        editor.remove("password");
        editor.commit();
    }

    /**
     * Runs only when remember-me is on and the intent lacks a true "fromAccount" extra. When
     * started with that extra, the fields are still filled but no automatic login begins.
     */
    private void loginOnRememberMe(){
        if(rememberMeCheck == 1 && !checkIsFromAccountView()){
            showProgressDialog("Please Wait...","Checking login data");
            new Thread(new Runnable() {
                public void run() {
                    checkLogin();
                }
            }).start();
        }
    }

    /**
     * Gives false when there are no extras or the key is absent, because getBoolean defaults to
     * false.
     */
    private boolean checkIsFromAccountView(){
        boolean check = false;
        Bundle b = getIntent().getExtras();
        if(b != null){
            check = b.getBoolean("fromAccount");
        }
        return check;
    }
    
    /**
     * Loads the Helvetica font from the assets and applies it to the remember-me label and both
     * input fields.
     */
    private void setFonts(){
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Helvetica.ttf");
        
        TextView rememberMeTextView = (TextView) findViewById(R.id.rememberMeTextView);        
        rememberMeTextView.setTypeface(face);
        
        EditText passwordTextField = (EditText) findViewById(R.id.passwordTextField);
        passwordTextField.setTypeface(face);
        
        EditText usernameTextField = (EditText) findViewById(R.id.usernameTextField);
        usernameTextField.setTypeface(face);
    }
    
    /**
     * Creation is posted to the UI thread so this can be called from any thread; the dialog field
     * is replaced by the new indeterminate dialog, which the login paths later cancel.
     */
    public void showProgressDialog(final String title, final String text) {       
        runOnUiThread(new Runnable() {    
            public void run() 
            {
                dialog = ProgressDialog.show(FestivalPlannerActivity.this,title,text, true);
            }
          });   
    }
    
    /**
     * An empty stored key counts as unregistered. GCMRegistrar first checks device and manifest
     * support, then starts registration with the sender id, and the key arrives asynchronously
     * rather than from this call.
     */
    private void checkAndroidRegistration(){
      String regId = getRegistrationKey();

      Log.d("login ", "regId = " + regId);
      
      if (regId.length() < 1)
      {
        Log.d("login ", "Not registered");
        Log.d("login ", "regId.length() < 1 ");
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        GCMRegistrar.getRegistrationId(this);
        GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");   
      }        
    }
    
    /**
     * Slides vipPass from 600 pixels above its place down to its layout position over 1.5 seconds.
     * Its margins are set to zero both right after the start and again when the animation ends.
     */
    private void animatePass(){
        final RelativeLayout vipPass = (RelativeLayout) findViewById(R.id.vipPass);
        TranslateAnimation transAnimation = new TranslateAnimation(0, 0, -600, 0);
            
        transAnimation.setDuration(1500);       
        transAnimation.setAnimationListener(new Animation.AnimationListener() {           
            @Override public void onAnimationEnd(Animation animation) {
                Log.d("animation", "animation end starting...");
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vipPass.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                Log.d("animation", "animation ending...");
                
            }
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationStart(Animation animation) {}
        });
            vipPass.startAnimation(transAnimation);
             
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vipPass.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        // Back opens the home screen and finishes this activity instead of returning to an earlier
        // screen; the key still goes on to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) { 
          Intent intent = new Intent(Intent.ACTION_MAIN); 
          intent.addCategory(Intent.CATEGORY_HOME); 

          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 

          startActivity(intent); 
          finish(); 
        } 
        return super.onKeyDown(keyCode, event); 
    } 
    
    /**
     *  The event when the application starts
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fp_login);
        
        //** FACEBOOK CONNECTOR **
        facebookConnector = new FacebookConnector(FACEBOOK_APPID,this,getApplicationContext(),
                new String[] {FACEBOOK_PERMISSION,FACEBOOK_PERMISSION_EMAIL,FACEBOOK_PERMISSION_BIRTHDAY});
        
        //** LOGIN **
        ImageButton loginButton = (ImageButton) findViewById(R.id.loginButton);
        
        // The click shows the progress dialog and runs checkLogin on a new thread, since that
        // method blocks on the network and must not run on the UI thread.
        loginButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0) {
                showProgressDialog("Please Wait...","Checking login data");
                Log.d("login", "Login button pressed");
                new Thread(new Runnable() {
                    public void run() {
                        checkLogin();
                    }
                }).start();
            }
        });      
        //** REGISTER **        
        ImageButton registerButton = (ImageButton) findViewById(R.id.registerButton);

        registerButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0) {
                Log.d("login", "registerButton pressed");
                Intent i = new Intent(FestivalPlannerActivity.this, FestivalRegisterActivity.class);
                startActivity(i);       
            }
        });
        //** FACEBOOK LOGIN **
        ImageButton facebookButton = (ImageButton) findViewById(R.id.facebookButton);
        
        facebookButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0) {
                pressedFacebook();  
            }
        }); 

        //** REMEMBER ME BUTTON **        
        ImageButton rememberMe = (ImageButton) findViewById(R.id.rememberMeButtonOverlay);
        // Declared final so the overlay's click listener can toggle it; the checkmark's visibility
        // is the on-screen remember-me state, and rememberMeCheck is kept in step with it.
        final ImageButton rememberMeButton = (ImageButton) findViewById(R.id.rememberMeButton);
        
        rememberMe.setOnClickListener(new View.OnClickListener(){

            public void onClick(View arg0) {
                Log.d("rememberMe", "RememberMe onclickie");
                if(rememberMeButton.getVisibility() == View.VISIBLE){
                    rememberMeCheck = 0;
                    rememberMeButton.setVisibility(View.INVISIBLE);
                }else{
                    rememberMeCheck = 1;
                    rememberMeButton.setVisibility(View.VISIBLE);
                }
            }
        });
        
        //** CHECK REGISTRATION **
        checkAndroidRegistration();
        
        // Fonts are set before getRememberMe fills the fields and possibly starts the automatic
        // login, and before the pass animation begins.
        setFonts();
        
        //** LOAD REMEMBER ME **
        getRememberMe();
        
        //animate Pass
        animatePass();
    }
    
    /**
     * Handles the Facebook profile response: it stores the raw text and passes the "id" value to
     * getUserFb. A body that is not JSON, or one without an id, only cancels the dialog.
     */
    public class MeRequestListener extends BaseRequestListener {
        public void onComplete(final String response, final Object state) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(response);
                
                responseBodyFb = response;
                
                getUserFb(jsonObject.getString("id"));
                
            } catch (JSONException e) {                
                if (dialog != null) 
                {            
                    dialog.cancel();
                }
            } 
        }
    }
    
    //PLUGIN FACEBOOK
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes activity results on to the Facebook SDK so that a login started by
        // facebookConnector.login() can finish and fire the auth listener set up in
        // pressedFacebook.
        facebookConnector.getFacebook().authorizeCallback(requestCode,resultCode, data);
    }
    
    /**
     * Only delegates to the superclass; the login state is all set up in onCreate.
     */
    @Override
    public void onStart() {
        super.onStart();
    }
}
