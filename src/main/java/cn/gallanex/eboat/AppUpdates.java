/*
 * Checks a remote release description and offers a newer app version for download in the browser.
 * check throttles automatic runs and starts a background thread. That thread calls load to fetch
 * the JSON, then verify, which validates its fields and checks an RSA signature over payload's
 * text using the installed app's first signing certificate. Only after verification does it
 * compare version codes and post a dialog or toast back on the UI thread.
 */
package cn.gallanex.eboat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppUpdates{
    /**
     * BASE can be overridden by a system property and prefixes both the JSON and the APK paths.
     * The checking flag lets only one check run at a time across every caller.
     */
    private static final String BASE=System.getProperty("eboat.update.base","http://203.0.113.10/eboat-android/");private static final AtomicBoolean checking=new AtomicBoolean();
    /**
     * An automatic run is skipped if the last successful check was under a day ago. For example, a
     * check three hours ago makes an automatic run return, while a manual one proceeds. That early
     * return clears the flag itself because no thread starts; otherwise the thread's finally
     * clears it. The timestamp is stored only after verification succeeds, so failed checks are
     * retried on the next launch. Errors reach the user only when the check was manual.
     */
    public static void check(Activity activity,boolean manual){if(!checking.compareAndSet(false,true))return;SharedPreferences prefs=activity.getSharedPreferences("updates",Context.MODE_PRIVATE);long last=prefs.getLong("checked",0);if(!manual&&System.currentTimeMillis()-last<DateUtils.DAY_IN_MILLIS){checking.set(false);return;}if(manual)Toast.makeText(activity,"正在检查新版本…",Toast.LENGTH_SHORT).show();new Thread(()->{try{JSONObject release=load();PackageInfo local=activity.getPackageManager().getPackageInfo(activity.getPackageName(),PackageManager.GET_SIGNATURES);verify(release,activity.getPackageName(),local.signatures[0].toByteArray());long localCode=Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?local.getLongVersionCode():local.versionCode;boolean newer=release.getLong("versionCode")>localCode;Log.i("EboatUpdate","Verified release code="+release.getLong("versionCode")+", installed="+localCode);prefs.edit().putLong("checked",System.currentTimeMillis()).apply();activity.runOnUiThread(()->{if(activity.isFinishing()||activity.isDestroyed())return;if(!newer){if(manual)Toast.makeText(activity,"当前已是最新版本 V"+local.versionName,Toast.LENGTH_LONG).show();return;}JSONArray notes=release.optJSONArray("releaseNotes");StringBuilder msg=new StringBuilder("本次更新内容：\n\n");if(notes!=null)for(int i=0;i<notes.length();i++)msg.append("• ").append(notes.optString(i)).append('\n');msg.append("\n将在浏览器中下载安装包，请按安卓提示完成更新。账号与本机数据会保留。");new AlertDialog.Builder(activity).setTitle("发现新版本 V"+release.optString("version")).setMessage(msg.toString()).setNegativeButton("暂不",null).setPositiveButton("前往下载",(d,w)->{try{activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(BASE+release.optString("apk"))));}catch(Exception e){Toast.makeText(activity,"未找到可用浏览器，请稍后重试",Toast.LENGTH_LONG).show();}}).show();});}catch(Exception e){if(manual)activity.runOnUiThread(()->{if(!activity.isFinishing())Toast.makeText(activity,"暂时无法检查更新，请检查网络后重试",Toast.LENGTH_LONG).show();});}finally{checking.set(false);}},"EboatUpdateCheck").start();}
    /**
     * Redirects are refused and both timeouts are 12 seconds. Any status other than 200 throws.
     * The size limit is tested after each read of up to 4096 bytes, so reading stops once the body
     * passes 65536 bytes.
     */
    static JSONObject load() throws Exception{HttpURLConnection c=(HttpURLConnection)new URL(BASE+"version.json").openConnection();c.setInstanceFollowRedirects(false);c.setConnectTimeout(12000);c.setReadTimeout(12000);c.setRequestProperty("Cache-Control","no-cache");c.setRequestProperty("User-Agent","EboatAndroid-Update/1.0.1");try{if(c.getResponseCode()!=HttpURLConnection.HTTP_OK)throw new IOException("update response");try(InputStream in=c.getInputStream();ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[]b=new byte[4096];int n;while((n=in.read(b))!=-1){out.write(b,0,n);if(out.size()>65536)throw new IOException("update size");}return new JSONObject(out.toString("UTF-8"));}}finally{c.disconnect();}}
    /**
     * Builds the exact text that verify checks against the signature. It joins package,
     * versionCode, version, apk, sha256 and the notes with newlines. For example, code 42 with
     * notes ["a","b"] ends in "42\n...\na\nb". Empty notes still leave a newline after sha256. Any
     * missing field throws JSONException, so verification fails.
     */
    static String payload(JSONObject o) throws JSONException{JSONArray notes=o.getJSONArray("releaseNotes");StringBuilder n=new StringBuilder();for(int i=0;i<notes.length();i++){if(i>0)n.append('\n');n.append(notes.getString(i));}return o.getString("package")+"\n"+o.getLong("versionCode")+"\n"+o.getString("version")+"\n"+o.getString("apk")+"\n"+o.getString("sha256")+"\n"+n;}
    // The release description must be signed with the key of the installed app's own signing certificate.
    static void verify(JSONObject o,String packageName,byte[]certificate)throws Exception{if(!packageName.equals(o.getString("package"))||!o.getString("apk").matches("eboat-android-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk")||!o.getString("version").matches("[0-9]+\\.[0-9]+\\.[0-9]+")||!o.getString("sha256").matches("[a-f0-9]{64}")||o.getLong("versionCode")<1)throw new SecurityException("invalid release");X509Certificate cert=(X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(certificate));Signature sig=Signature.getInstance("SHA256withRSA");sig.initVerify(cert.getPublicKey());sig.update(payload(o).getBytes(StandardCharsets.UTF_8));if(!sig.verify(Base64.decode(o.getString("signature"),Base64.NO_WRAP)))throw new SecurityException("untrusted release");}
}
