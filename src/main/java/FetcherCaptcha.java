/*
 * Fetches a captcha image on a background thread and hands it to the midlet. start() runs run() on
 * a new thread, and run() calls getinfo(). getinfo() posts the form data to the URL and reads the
 * body, either through readBody when the length is known or byte by byte until end of stream. It
 * decodes the body into midlet.im and calls midlet.inputcaptcha() only while captOK is still true.
 * Failures are shown through midlet.Result, and any opened streams and the connection are closed
 * on every path.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public class FetcherCaptcha implements Runnable {

   private String url;
   private String data;
   private smsbbvietnam midlet;
   /**
    * Starts true and is only ever cleared, never reset, so each fetch is meant to use a fresh
    * instance.
    */
   boolean captOK=true;

   public FetcherCaptcha(String url, String data, smsbbvietnam midlet) {

      // Callers pass the server without a scheme, so http is prefixed here.
      this.url = "http://" + url;
      this.midlet = midlet;
      this.data = data;
   }

public void run() {

      try {

         getinfo();

      } catch (Exception e) {

         // Exceptions other than the IOExceptions getinfo handles itself end up here and are only
         // logged.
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

  private void getinfo() throws IOException{

      HttpConnection conn = null;
      DataInputStream is = null;
      OutputStream os = null;

   // The same loading text is shown in one of two languages, and this call passes 0 where the
   // error results pass 1.
   if(midlet.bl(midlet.ntv,"1")){
      midlet.Result("Loading...", "Loading Captcha...", 0);
   }else{
      midlet.Result("\u00d0ang ta\u0309i...", "\u00d0ang ta\u0309i Captcha...", 0);
   }
      try {

         // A failure while opening or writing the request is reported and returns at once, so this
         // catch closes os and conn itself.
         conn = (HttpConnection)Connector.open(url);
         conn.setRequestMethod(HttpConnection.POST);
         conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

         os = conn.openOutputStream();

         os.write(data.getBytes());

   } catch (Exception e) {

   e.printStackTrace();
   midlet.Result("Result","Error: smsbbvietnam can't connect to server \n" + e.toString(),1);
   try { if (os != null) {os.close(); os = null; }} catch (IOException ex1) {}
   try { if (conn != null) {conn.close(); conn = null;}} catch (IOException ex1) {}
   return;
   }
      try {

         // Asking for the response code finishes the request and waits for the server's reply.
         if (conn.getResponseCode() == HttpConnection.HTTP_OK) {

            is = conn.openDataInputStream();
            // getLength is -1 when the server sends no length, which selects the read-to-end
            // branch below.
            int length = (int)conn.getLength();

           byte [] imageData;
           if (length != -1) {

               imageData = readBody(is, length);

           } else {

            ByteArrayOutputStream bStrm = new ByteArrayOutputStream();
            int ch;
            // Reads one byte at a time until end of stream, so the whole body is buffered in
            // memory.
            while ((ch = is.read()) != -1)

               bStrm.write(ch);

            imageData = bStrm.toByteArray();
            bStrm.close();
         }
            try{
             // createImage throws IllegalArgumentException when the bytes are not a decodable
             // image, which is turned into an error message.
             midlet.im = Image.createImage(imageData, 0, imageData.length);

            }catch(IllegalArgumentException ex1){
             midlet.Result("Result", "Error: " + ex1.toString(),1);
             captOK=false;
            }

         }else{
            midlet.Result("Result","Error: "+conn.getResponseCode()+"\nEx:"+conn.getResponseMessage()+"\nRequest was not completed.!\nPlease try other server.",1);
            captOK=false;
         }
            // captOK is cleared by a failed image decode or a non-200 reply, so only a decoded
            // picture reaches inputcaptcha.
            if(captOK){
               midlet.inputcaptcha();
            }

      } catch (IOException ex) {

         ex.printStackTrace();
         // The return still runs the finally block, so the resources are released here too.
         midlet.Result("Result","Unable connect to server \nServer not responding\n" + ex.toString() + ":" + ex.getMessage(),1);
         return;

      } finally {
         // Each resource is checked for null because it may never have been opened, for example is
         // stays null on a non-200 reply.
         try { if (is != null) {is.close(); is = null; }} catch (IOException ex1) {}
         try { if (os != null) {os.close(); os = null; }} catch (IOException ex1) {}
         try { if (conn != null) {conn.close(); conn = null;}} catch (IOException ex1) {}
      }
   }

  /**
   * Reads exactly length bytes in chunks of at most 1024. For length 2500 the reads ask for 1024,
   * 1024 and then 452 bytes, fewer if the stream returns less. A length of 0 gives an empty array.
   * An early end of stream throws EOFException, which getinfo's IOException handler reports.
   */
  private static byte[] readBody(InputStream in, int length) throws IOException {
      ByteArrayOutputStream bStrm = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int remaining = length;
      while (remaining > 0) {
         int n = in.read(buf, 0, Math.min(buf.length, remaining));
         if (n == -1) throw new EOFException();
         bStrm.write(buf, 0, n);
         remaining -= n;
      }
      byte[] result = bStrm.toByteArray();
      bStrm.close();
      return result;
   }
}
