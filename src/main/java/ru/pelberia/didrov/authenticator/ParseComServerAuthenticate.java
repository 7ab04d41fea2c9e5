/*
 * Sends sign-up, sign-in and OAuth requests over HTTP and turns the XML replies into an
 * AuthResult. Each of the three entry points builds a request, passes it to requestGet or
 * requestPost, and reads the same reply shape: an error element whose code attribute is "0" on
 * success, a SID element, and a user element holding id and avatar attributes with the login as
 * its text. requestGet and requestPost add setMarkupType=xml to every request, create and shut
 * down their own HTTP client per call, and report failures through RequestResult instead of
 * throwing. RegistrationActivity also calls both request methods directly.
 */
package ru.pelberia.didrov.authenticator;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ParseComServerAuthenticate implements ServerAuthenticate {

    /**
     * Posts the registration form and parses the reply; throws with the server's error text when
     * the error code is not "0", and returns null when the reply lacks a usable session id,
     * numeric user id or login.
     */
    @Override
    public ServerAuthenticate.AuthResult userSignUp(Context context, String user, String pass1, String pass2, String email, String number, String hash)
            throws Exception {
        AuthResult authResult = null;
        {
            HashMap<String, String> post = new HashMap<String, String>();
            post.put("user", user);
            post.put("pass", pass1);
            post.put("confirm", pass2);
            post.put("number", number);
            post.put("hash", hash);
            // requestPost appends setMarkupType=xml to these fields, so the server answers in XML.
            RequestResult requestResult = requestPost(context, "https://wap.didrov.ru/registration.php", post);
            // A non-null error means no document was parsed, so the transport message becomes the
            // exception message.
            if (requestResult.error != null) {
                throw new Exception(requestResult.error);
            } else {
                // A code of "0" means success; any other code, such as "3", throws with the error
                // element's text as the message.
                if (
                        !requestResult.document.getElementsByTagName("error").item(0).getAttributes().getNamedItem("code").getNodeValue().equals("0")
                        ){
                    throw new Exception(requestResult.document.getElementsByTagName("error").item(0).getFirstChild().getNodeValue());
                }
                String sId = requestResult.document.getElementsByTagName("SID").item(0).getFirstChild().getNodeValue();
                // The user id and avatar are attributes of the user element, while the login is
                // its text content.
                String uId = requestResult.document.getElementsByTagName("user").item(0).getAttributes().getNamedItem("id").getNodeValue();
                String uLogin = requestResult.document.getElementsByTagName("user").item(0).getFirstChild().getNodeValue();
                String uAvatar = requestResult.document.getElementsByTagName("user").item(0).getAttributes().getNamedItem("avatar").getNodeValue();
                // The result is built only if the session id and login are non-empty and the id is
                // all digits: "123" passes, while "12a" or "" leaves authResult null.
                if (!TextUtils.isEmpty(sId) && !TextUtils.isEmpty(uId) && TextUtils.isDigitsOnly(uId) && !TextUtils.isEmpty(uLogin)) {
                    authResult = new ServerAuthenticate.AuthResult();
                    authResult.sId = sId;
                    authResult.uId = uId;
                    authResult.login = uLogin;
                    authResult.avatar = uAvatar;
                }
            }
        }
        return authResult;
    }

    /**
     * Signs in with either a numeric id (isId true) or a login name, sending the credentials in
     * the GET query under "id" or "user" plus "ps", then parses the reply the same way as
     * userSignUp.
     */
    @Override
    public ServerAuthenticate.AuthResult userSignIn(Context context, String user, boolean isId, String pass) throws Exception {
        AuthResult authResult = null;
        // Stays empty if encoding throws, in which case the request goes out with no credentials.
        String query = "";
        try {
            if (isId)
                query = String.format("%s=%s&%s=%s", "id", user, "ps", URLEncoder.encode(pass, "UTF-8"));
            else
                query = String.format("%s=%s&%s=%s", "user", URLEncoder.encode(user, "UTF-8"), "ps", URLEncoder.encode(pass, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        {
            // requestGet parses this query back into pairs and rebuilds the URL, so the parameters
            // are re-encoded by Uri.Builder.
            RequestResult requestResult = requestGet(context, "https://wap.didrov.ru/auth.php?" + query + "&");
            if (requestResult.error != null) {
                throw new Exception(requestResult.error);
            } else {
                if (
                        !requestResult.document.getElementsByTagName("error").item(0).getAttributes().getNamedItem("code").getNodeValue().equals("0")
                        ){
                    throw new Exception(requestResult.document.getElementsByTagName("error").item(0).getFirstChild().getNodeValue());
                }
                String sId = requestResult.document.getElementsByTagName("SID").item(0).getFirstChild().getNodeValue();
                String uId = requestResult.document.getElementsByTagName("user").item(0).getAttributes().getNamedItem("id").getNodeValue();
                String uLogin = requestResult.document.getElementsByTagName("user").item(0).getFirstChild().getNodeValue();
                String uAvatar = requestResult.document.getElementsByTagName("user").item(0).getAttributes().getNamedItem("avatar").getNodeValue();
                if (!TextUtils.isEmpty(sId) && !TextUtils.isEmpty(uId) && TextUtils.isDigitsOnly(uId) && !TextUtils.isEmpty(uLogin)) {
                    authResult = new ServerAuthenticate.AuthResult();
                    authResult.sId = sId;
                    authResult.uId = uId;
                    authResult.login = uLogin;
                    authResult.avatar = uAvatar;
                }
            }
        }
        return authResult;
    }

    /**
     * Requests a caller-built OAuth URL and, unlike the other two entry points, also copies the
     * password attribute of the user element into the result.
     */
    @Override
    public ServerAuthenticate.AuthResult userOAuth(Context context, String url) throws Exception {
        AuthResult authResult = null;
        {
            RequestResult requestResult = requestGet(context, url + "&");
            if (requestResult.error != null) {
                throw new Exception(requestResult.error);
            } else {
                if (
                        !requestResult.document.getElementsByTagName("error").item(0).getAttributes().getNamedItem("code").getNodeValue().equals("0")
                        ){
                    throw new Exception(requestResult.document.getElementsByTagName("error").item(0).getFirstChild().getNodeValue());
                }
                String sId = requestResult.document.getElementsByTagName("SID").item(0).getFirstChild().getNodeValue();
                String uId = requestResult.document.getElementsByTagName("user").item(0).getAttributes().getNamedItem("id").getNodeValue();
                String uLogin = requestResult.document.getElementsByTagName("user").item(0).getFirstChild().getNodeValue();
                // OAuth is the only flow whose reply carries a password, since the caller never
                // entered one.
                String uPassword = requestResult.document.getElementsByTagName("user").item(0).getAttributes().getNamedItem("password").getNodeValue();
                String uAvatar = requestResult.document.getElementsByTagName("user").item(0).getAttributes().getNamedItem("avatar").getNodeValue();
                if (!TextUtils.isEmpty(sId) && !TextUtils.isEmpty(uId) && TextUtils.isDigitsOnly(uId) && !TextUtils.isEmpty(uLogin)) {
                    authResult = new ServerAuthenticate.AuthResult();
                    authResult.sId = sId;
                    authResult.uId = uId;
                    authResult.login = uLogin;
                    authResult.password = uPassword;
                    authResult.avatar = uAvatar;
                }
            }
        }
        return authResult;
    }

    /**
     * Fetches the address with GET and, on HTTP 200, parses the body into a DOM Document. When
     * this returns, exactly one of document and error is set: error_cant_connect for a non-200
     * status, and error_loading for any caught exception.
     */
    public RequestResult requestGet(Context context, String address) {
        RequestResult requestResult = new RequestResult();
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            URL sUrl = new URL(address);
            // The URL is rebuilt from its scheme, host, path, query pairs and fragment so that
            // setMarkupType=xml can be appended to whatever query the caller supplied.
            Uri.Builder tUrl = new Uri.Builder();
            tUrl.scheme(sUrl.getProtocol());
            tUrl.authority(sUrl.getHost());
            tUrl.path(sUrl.getPath());
            // Splits the existing query into decoded name/value pairs; appendQueryParameter then
            // encodes each pair again when the URL is built.
            List<NameValuePair> parameters = URLEncodedUtils.parse(new URI(address), "utf-8");
            for (NameValuePair p : parameters) {
                tUrl.appendQueryParameter(p.getName(), p.getValue());
            }
            tUrl.appendQueryParameter("setMarkupType", "xml");
            tUrl.fragment(sUrl.getRef());
            HttpGet httpGet = new HttpGet(tUrl.toString());
            HttpResponse response = httpClient.execute(httpGet);
            // The body is read before the status check, so it is consumed on error statuses too.
            String responseString = EntityUtils.toString(response.getEntity());
            if (response.getStatusLine().getStatusCode() == 200) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = factory.newDocumentBuilder();
                InputSource inStream = new InputSource();
                inStream.setCharacterStream(new StringReader(responseString));
                // The document is assigned only after parsing succeeds; a SAXException leaves it
                // null and falls through to error_loading.
                requestResult.document = db.parse(inStream);
            } else {
                requestResult.error = context.getString(R.string.error_cant_connect);
            }
            // Returning inside try still runs the finally block, so the client is shut down on
            // both success and failure.
            return requestResult;
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } finally {
            // A new DefaultHttpClient is created for every request, so its connection manager is
            // released here each time.
            httpClient.getConnectionManager().shutdown();
        }
        requestResult.error = context.getString(R.string.error_loading);
        return requestResult;
    }

    /**
     * POSTs the map as a UTF-8 form body with setMarkupType=xml added. It follows the same status
     * and error rules as requestGet, and it is also used by RegistrationActivity for the profile
     * update after sign-up.
     */
    public RequestResult requestPost(Context context, String address, HashMap<String, String> data) {
        RequestResult requestResult = new RequestResult();
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpPost httpPost = new HttpPost(address);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> pairs : data.entrySet()) {
                nameValuePairs.add(new BasicNameValuePair(pairs.getKey(), pairs.getValue()));
            }
            nameValuePairs.add(new BasicNameValuePair("setMarkupType", "xml"));
            // The charset argument controls how names and values are percent-encoded in the body.
            UrlEncodedFormEntity form = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
            form.setContentEncoding(org.apache.http.protocol.HTTP.UTF_8);
            httpPost.setEntity(form);
            HttpResponse response = httpClient.execute(httpPost);
            String responseString = EntityUtils.toString(response.getEntity());
            if (response.getStatusLine().getStatusCode() == 200) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = factory.newDocumentBuilder();
                InputSource inStream = new InputSource();
                inStream.setCharacterStream(new StringReader(responseString));
                requestResult.document = db.parse(inStream);
            } else {
                requestResult.error = context.getString(R.string.error_cant_connect);
            }
            return requestResult;
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        requestResult.error = context.getString(R.string.error_loading);
        return requestResult;
    }
    /**
     * Holds the outcome of one request; callers check error first and read document only when
     * error is null.
     */
    class RequestResult {
        Document document;
        String error;
    }
}
