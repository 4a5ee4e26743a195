/*
 * Sends an account request to the server on a background thread and acts on the reply. The
 * constructor appends a version field and midlet.money to the form data. getcookie() posts it and
 * stores the whole UTF-8 body in midlet.str, then reads the captcha, cookies and quota fields.
 * With no quota it shows the listserver or help text, or an error. With a quota it builds an info
 * message and then either saves the cookie and starts a FetcherCaptcha through getcaptcha(), or
 * shows the result and updates the status labels and the saved remainder.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class FetcherGSMS implements Runnable {

    private String url;
    private String info = "";
    private String datagsms;
    private smsbbvietnam midlet;
    DecomposeUnicode _cv = new DecomposeUnicode();
    getinfo _get = new getinfo();
    time _time = new time();
    private String checkcaptcha;
    private String cookie;
    /**
     * Set true only after the whole body has been stored in midlet.str, and it gates all parsing
     * below.
     */
    private boolean responseOk = false;
    String rm;

public FetcherGSMS(String url, String datagsms, smsbbvietnam midlet) {

      this.url = "http://" + url;
      this.midlet = midlet;
      // The extra fields are appended as they are, without encoding, to whatever form data the
      // caller built.
      this.datagsms=datagsms+"&ver=20101001"+"&money="+midlet.money;
   }

public void run() {
      try {
         getcookie();

      } catch (Exception e) {

         System.err.println("Error: " + e.toString());
      }
   }

public void start() {

      Thread t = new Thread(this);

      try {

         t.start();

      } catch (Exception e) {

         System.err.println("Error: " + e.toString());
      }
   }

private void getcookie() throws IOException {

      HttpConnection conn = null;
      InputStream is = null;
      OutputStream os = null;
      // Called before any network work, so it runs even when the connection then fails.
      midlet.save_last(1);
      
      try {

         conn = (HttpConnection)Connector.open(url);
         conn.setRequestMethod(HttpConnection.POST);
         conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

         os = conn.openOutputStream();

         os.write(datagsms.getBytes());

   } catch (Exception e) {

         e.printStackTrace();
         midlet.Result("Result","Error: smsbbvietnam can't connect to server \n" + e.toString(),1);
         try { if (os != null) {os.close(); os = null; }} catch (IOException ex1) {}
         try { if (conn != null) {conn.close(); conn = null;}} catch (IOException ex1) {}
         return;
      }
      try {

         if (conn.getResponseCode() == HttpConnection.HTTP_OK) {

            is = conn.openInputStream();
            int length = (int)conn.getLength();
            if(length != -1) {

               ByteArrayOutputStream bStrm = new ByteArrayOutputStream();
               byte buf[] = new byte[1024];
               // a single read may return only part of the body
               int offset = 0;
               // Reads until length bytes are stored. For 3000 bytes it asks for 1024, 1024 and
               // then 952. If the stream ends early, the loop breaks and the partial body is still
               // decoded.
               while (offset < length) {
                  int n = is.read(buf, 0, Math.min(buf.length, length - offset));
                  if (n == -1) break;
                  bStrm.write(buf, 0, n);
                  offset += n;
               }
               midlet.str = new String(bStrm.toByteArray(), "UTF-8");
               bStrm.close();

             } else {

               ByteArrayOutputStream bStrm = new ByteArrayOutputStream();
               int ch;

               // Only the write is the loop body; the string is built once, after end of stream.
               while ((ch = is.read()) != -1)
                  bStrm.write(ch);
                  midlet.str=new String(bStrm.toByteArray(), "UTF-8");
                  bStrm.close();
            }
            responseOk = true;

         } else {
            midlet.Result("Error:","Error: "+conn.getResponseCode()+"\nEx:"+conn.getResponseMessage()+"\nRequest was not completed!\nPlease try other server.",1);
            responseOk=false;
          }

          if (responseOk) {

               checkcaptcha = _get.value("captcha", midlet.str);
               cookie = _get.value("cookies", midlet.str);
               rm = _get.value("quota", midlet.str);

            // A missing or empty quota means the reply is informational rather than an account
            // status.
            if (rm == null || rm.length() < 1){

               // listserver is checked before help, so a reply carrying both shows only
               // listserver.
               if(_get.value("listserver", midlet.str)!=null){
               info = _cv.getUnicodeComposeString(_get.value("listserver", midlet.str));
                  if(midlet.bl(midlet.ntv,"1")){
                     midlet.Result("Result:", info, 1);
                  }else{
                     midlet.Result("K\u00ea\u0301t qua\u0309:",info,1);
                  }
               }else if(_get.value("help", midlet.str)!=null){
                  info = _cv.getUnicodeComposeString(_get.value("help", midlet.str));
                  if(midlet.bl(midlet.ntv,"1")){
                     midlet.Result("Result:", info, 1);
                  }else{
                     midlet.Result("K\u00ea\u0301t qua\u0309:",info,1);
                  }
               }else{
                  if(midlet.bl(midlet.ntv,"1")){
                     // info has not been assigned yet in this path, so on a first run the appended
                     // text is empty.
                     midlet.Result("Error","Unable to retrieve result!"+info, 1);
                  }else{
                     midlet.Result("L\u00f4\u0303i:","Kh\u00f4ng th\u00ea\u0309 l\u00e2\u0301y k\u00ea\u0301t qua\u0309!"+info,1);
                  }
               }
            }else{

               // The English branch appends the server info as it is, while the other branch
               // passes the whole message through getUnicodeComposeString.
               if(midlet.bl(midlet.ntv,"1"))
                   info = "\nYou have " + rm + " sms";
               else
                   info = "\nBa\u0323n c\u00f3 " + rm + " tin nh\u0103\u0301n";

                if(_get.value("info", midlet.str) != null){
                  if(midlet.bl(midlet.ntv,"1"))
                     info += "\nInformation: " + _cv.getUnicodeComposeString(_get.value("info", midlet.str));

                  else
                     info = _cv.getUnicodeComposeString(info) + "\nTh\u00f4ng tin: "
                     + _cv.getUnicodeComposeString(_get.value("info", midlet.str));

               }else{
                  // Appended straight after the quota line with no newline in between.
                  info += "Error: Error reading from server!";
               }

               // Comparing from the literal side keeps a missing captcha field from throwing, and
               // it is treated as not required.
               if ("true".equals(checkcaptcha)){

                  // The cookie has to be on the midlet first because getcaptcha reads
                  // midlet.cookie when it builds its query.
                  midlet.cookie = cookie;
                  // getcaptcha starts its own thread and returns at once. The captcha flow takes
                  // over from here, and the labels below are not updated.
                  getcaptcha();

               }else{

                  if(midlet.bl(midlet.ntv,"1")) {

                     midlet.Result("Result:", info, 1);

                  }else{

                     midlet.Result("K\u00ea\u0301t qua\u0309:", info, 1);

                  }
                  midlet.statusLabel.setText(_time.timestamp());
                  midlet.remain.setText(rm+" sms");
                  // timestamp() is called again here, separately from the label update.
                  midlet.save_remain_time(rm,_time.timestamp());
                  
                  if(midlet.ms.equals("1")){
                       midlet.save_last(3);
                       midlet.acode.setString("");
                  }
               }
            }
          }

      } catch (IOException ex) {

         // Only IOExceptions are handled here. Runtime exceptions from parsing reach run(), which
         // only logs them.
         ex.printStackTrace();
         if(midlet.bl(midlet.ntv,"1")){
            midlet.Result("Error","Unable connect to server \nServer not repond.\n" + ex.toString(), 1);
         }else{
            midlet.Result("L\u00f4\u0303i:","Unable connect to server \nServer not repond.\n" + ex.toString(), 1);
         }
         return;

      } finally {
         try { if (is != null) {is.close(); is = null; }} catch (IOException ex1) {}
         try { if (os != null) {os.close(); os = null; }} catch (IOException ex1) {}
         try { if (conn != null) {conn.close(); conn = null;}} catch (IOException ex1) {}
      }
   }

   public void getcaptcha(){

     // Replaces the stored form data with a captcha request that reuses the service, cookie and
     // account held on the midlet.
     datagsms="&com=captcha"+"&service="+midlet.service+"&cookies="+midlet.cookie+"&username="+midlet.smsbbvietnamacc;
     FetcherCaptcha nfc = new FetcherCaptcha(midlet.server, datagsms, midlet);
     nfc.start();
   }
}
