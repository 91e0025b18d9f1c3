/*
 * Hosts the main screen: a navigation drawer whose items swap the register, setting and
 * program-info fragments into one container. On creation it puts the current Firebase token into
 * GlobalSetupData and saves it, then starts GetServerAddressTask, which downloads a routing XML,
 * picks a server address and port into GlobalSetupData, and persists them through
 * SYSnetWApp.saveSetup. Fragments call registerGCMID, which runs RegAsyncTask. That task POSTs the
 * id, password and token as JSON to the chosen server's gcm.php and turns the reply into a
 * localized toast, closing the progress dialog afterwards. Registration depends on the server
 * fields being filled by that routing task or by previously saved setup.
 */
package kr.synorex.com.w4.pushapp;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import kr.synorex.com.w4.pushapp.util.Define;
import kr.synorex.com.w4.pushapp.util.GlobalSetupData;
import kr.synorex.com.w4.pushapp.util.XUtility;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    ProgressDialog mProgressDlg;
    Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The token is stored both in the shared global, which RegAsyncTask sends as "gcm_id", and
        // in this activity's preference file under "registration_id".
        GlobalSetupData.GCMRegID = FirebaseInstanceId.getInstance().getToken();
        saveGCMID(GlobalSetupData.GCMRegID);

        XUtility.log_Info("token :" + GlobalSetupData.GCMRegID);

        GetServerAddressTask task = new GetServerAddressTask();
        // The task's return value is ignored; its only effect is filling
        // GlobalSetupData.ServerAddress and ServerPort and saving them.
        task.execute("http://routing.example:7091/w4_rda.xml");
    }

    private void saveGCMID(String gcmID) {
        // This is the same preference file that getGCMPreferences returns, but no "appVersion" is
        // written here.
        SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", gcmID);
        editor.commit();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        String title = getString(R.string.app_name);

        int id = item.getItemId();

        Fragment fragment = null;
        // An unmatched id leaves fragment null, so the content is kept, the title falls back to
        // the app name, and the drawer still closes.
        if (id == R.id.nav_register) {
            fragment = new RegisterFragment();
            title = getString(R.string.register);
        } else if (id == R.id.nav_setting) {
            fragment = new SettingFragment();
            title = getString(R.string.title_section3);
        } else if (id == R.id.nav_info) {
            fragment = new ProgramInfoFragment();
            title = getString(R.string.title_section4);
        }

        if (fragment != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_fragment_layout, fragment);
            ft.commit();
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void showProgressDialog(String msg) {
        // The dialog is indeterminate and cannot be cancelled by the user; the reference is kept
        // so closeProgressDialog can dismiss it.
        mProgressDlg = ProgressDialog.show(this, "", msg, true, false, null);
    }

    public void closeProgressDialog() {
        // Nothing happens when no dialog is showing, and clearing the field turns a second call
        // into a no-op.
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
    }

    /**
     * setupFrom only chooses the success text in RegAsyncTask: Define.SETUP_FROM_REGISTER gives
     * the register message, and any other value gives the apply message.
     */
    public void registerGCMID(int setupFrom) {
        RegAsyncTask task = new RegAsyncTask();
        task.execute(setupFrom);
    }

    private void showToast(Context context, String msg, int duration) {
        // One Toast is reused, so a new message replaces the text of the toast already on screen
        // instead of queuing another; the context argument only matters on the first call.
        if (mToast == null) {
            mToast = Toast.makeText(context, msg, duration);
            mToast.show();
        }
        else {
            mToast.setText(msg);
            mToast.show();
        }
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        switch(keyCode)
        {
            // The back key is consumed here and opens the close-confirmation dialog, whose
            // confirmation is expected to end in doClose.
            case KeyEvent.KEYCODE_BACK:
                showCloseDialog();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    void showCloseDialog() {
        CloseAlertDialog dlg = CloseAlertDialog.newInstance();
        dlg.show(getFragmentManager(), "dialog");
    }

    public void doClose() {
        finish();
    }

    private SharedPreferences getGCMPreferences() {
        return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for this app's own package, and a failure is rethrown unchecked.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns "" when no id is stored or when the stored "appVersion" differs from the current
     * versionCode. If no version was ever stored, the Integer.MIN_VALUE default differs from the
     * current versionCode, so an id written by saveGCMID alone counts as missing.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences();
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            XUtility.log_Info("Registration not found.");
            return "";
        }
        // Check if app was updated; if so, the stored registration ID is discarded.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            XUtility.log_Info("App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * The id and the current versionCode are written together so that getRegistrationId can
     * discard the id after an app update.
     */
    private void storeRegistrationId(Context context, String regid) {
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = getAppVersion(context);
        XUtility.log_Info("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regid);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }

    class RegAsyncTask extends AsyncTask<Integer, Integer, RegResult> {
        @Override
        protected void onPostExecute(RegResult ret) {
            // onPostExecute runs on the UI thread, so the dialog and the toast can be touched
            // here.
            closeProgressDialog();
            showToast(MainActivity.this, ret.msg, Toast.LENGTH_LONG);
        }

        @Override
        protected RegResult doInBackground(Integer... setupFrom) {
            RegResult ret;
            try {
                // These checks fail before any network use. Code -1 marks an unresolved server, 0
                // marks an exception and 1 marks success.
                if (GlobalSetupData.ServerAddress.isEmpty()) {
                    return new RegResult(-1, "Invalid server address");
                }
                if (GlobalSetupData.ServerPort == 0) {
                    return new RegResult(-1, "Invalid server port");
                }
                // ID, Password 암호화
                String enc_id = XUtility.aes_encode_string(GlobalSetupData.ID);
                // Any crypto exception thrown by these helpers is caught below and becomes a code
                // 0 result carrying the exception message.
                String enc_pw = XUtility.sha1_encode_string(GlobalSetupData.Password);
                JSONObject json = new JSONObject();
                json.put("id", enc_id);
                json.put("pw", enc_pw);
                // With notifications turned off, an empty string is sent in place of the token.
                if (GlobalSetupData.IsNotiMessage) {
                    json.put("gcm_id", GlobalSetupData.GCMRegID);
                } else {
                    json.put("gcm_id", "");
                }
                String rawData = json.toString();
                byte[] body = rawData.getBytes("UTF-8");
                String dest = String.format("http://%s:%d/gcm.php", GlobalSetupData.ServerAddress, GlobalSetupData.ServerPort);
                XUtility.log_Info(dest);
                URL url = new URL(dest);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                StringBuffer sb = new StringBuffer();
                try {
                    // Only the connect phase is bounded, to 10 s; a timeout there is caught as
                    // SocketTimeoutException and reported as connection failed.
                    conn.setConnectTimeout(10000);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "text/json");
                    // The length is the byte count of the UTF-8 body, not the character count, so
                    // a non-ASCII id or password still matches what is written.
                    conn.setRequestProperty("Content-Length", String.valueOf(body.length));
                    OutputStream os = conn.getOutputStream();
                    os.write(body);
                    os.close();
                    // HttpURLConnection throws IOException here for an error status, which ends up
                    // in the IOException branch with its message.
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                } finally {
                    // The connection is released even when writing or reading throws.
                    conn.disconnect();
                }
                System.out.println(sb.toString());
                // The reply must be a JSON object with an integer "code" and a string "message";
                // anything else throws JSONException and yields code 0.
                json = new JSONObject(sb.toString());
                int code = json.getInt("code");
                String msg = json.getString("message");
                // Only code 1 counts as success. Every other code from either source shows the
                // register-failed text followed by the server's message.
                if (setupFrom[0] == Define.SETUP_FROM_REGISTER) {
                    if (code == 1) {
                        ret = new RegResult(code, getResources().getString(R.string.register_completed));
                    }
                    else {
                        ret = new RegResult(code, getResources().getString(R.string.register_failed) + " : " + msg);
                    }
                }
                else {
                    if (code == 1) {
                        ret = new RegResult(code, getResources().getString(R.string.apply_completed));
                    }
                    else {
                        ret = new RegResult(code, getResources().getString(R.string.register_failed) + " : " + msg);
                    }
                }
            } catch (UnknownHostException uhe) {
                uhe.printStackTrace();
                ret = new RegResult(0, getResources().getString(R.string.cant_connect_registration_server));
            } catch (MalformedURLException urle) {
                urle.printStackTrace();
                ret = new RegResult(0, urle.getMessage());
            } catch (SocketTimeoutException ste) {
                ret = new RegResult(0, getResources().getString(R.string.connection_failed));
            } catch (IOException ie) {
                ie.printStackTrace();
                ret = new RegResult(0, ie.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
                ret = new RegResult(0, e.getMessage());
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                ret = new RegResult(0, e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                ret = new RegResult(0, e.getMessage());
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
                ret = new RegResult(0, e.getMessage());
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
                ret = new RegResult(0, e.getMessage());
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
                ret = new RegResult(0, e.getMessage());
            } catch (BadPaddingException e) {
                e.printStackTrace();
                ret = new RegResult(0, e.getMessage());
            }
            return ret;
        }
    }

    /**
     * Returns the whole body with a newline after each line, or whatever was read before a
     * failure; on an early failure that is "". Exceptions are only printed.
     */
    private String getHtmlContent( String urlToRead ) {
        String ret = "";

        try {
            URL url = new URL(urlToRead);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try {
                conn.setRequestMethod("GET");

                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String line;

                while ((line = br.readLine()) != null) {
                    ret += line+"\n";
                }
                br.close();
            } finally {
                conn.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    class GetServerAddressTask extends AsyncTask<String, Integer, String> {
        /**
         * The method always returns null and no onPostExecute is defined, so results reach the
         * rest of the app only through GlobalSetupData and saved setup.
         */
        @Override
        protected String doInBackground(String... strings) {
            String html = getHtmlContent(strings[0]);
            // A failed or empty download skips parsing and leaves the current server settings
            // unchanged.
            if (!html.isEmpty()) {
                try {
                    Document doc = XUtility.getXMLDocument(html);
                    if (doc != null) {
                        XPathFactory xpath_factory = XPathFactory.newInstance();
                        XPath xpath = xpath_factory.newXPath();

                        // The path is evaluated against the document node, so the root element
                        // must be "route".
                        XPathExpression expr = xpath.compile("route/web_servers/server");
                        NodeList nodeList = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
                        if (nodeList.getLength() > 0) {
                            // The random index covers roughly the first 90% of the list. With 10
                            // servers, the product lies in [0, 9), so the index is 0 to 8. With 1
                            // server it is always 0, and with 3 servers it can be 0, 1 or 2.
                            int idx = (int)(Math.random() * (nodeList.getLength() * 0.9));
                            Element element = (Element)nodeList.item(idx);
                            NamedNodeMap attrs = element.getAttributes();
                            if (attrs.getLength() > 0) {
                                Node attr_addr = attrs.getNamedItem("address");
                                Node attr_port = attrs.getNamedItem("port");
                                // A missing attribute makes getNamedItem return null, and the
                                // resulting exception is only logged below. If "address" is
                                // present but "port" is missing, the address has already been
                                // updated while the port stays old, and nothing is saved.
                                if (!attr_addr.getNodeValue().isEmpty()) {
                                    GlobalSetupData.ServerAddress = attr_addr.getNodeValue();
                                }
                                else {
                                    GlobalSetupData.ServerAddress = "";
                                }
                                if (!attr_port.getNodeValue().isEmpty()) {
                                    // A non-numeric port throws NumberFormatException, which the
                                    // catch below only logs, leaving the previous port.
                                    GlobalSetupData.ServerPort = Integer.parseInt(attr_port.getNodeValue());
                                }
                                else {
                                    GlobalSetupData.ServerPort = 0;
                                }
                                // Saving the chosen server lets the next launch's loadSetup start
                                // with it even if that launch's routing download fails.
                                SYSnetWApp app = (SYSnetWApp) MainActivity.this.getApplication();
                                if (app != null) app.saveSetup();
                            }
                        }
                    }
                } catch (Exception e) {
                    XUtility.log_Info(e.getMessage());
                }
            }
            return null;
        }
    }
}
