/*
 * Robolectric tests drive AppUpdates both through MainActivity and through its verify and load
 * helpers. A loopback HTTP server serves whatever status and body the current test sets, and its
 * address reaches AppUpdates through the eboat.update.base property. Each test starts with the
 * loaded certificate installed as the package signature and a freshly signed versionCode 3
 * release.
 */
package cn.gallanex.eboat;

import static android.content.DialogInterface.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.*;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

// Stand-ins: a loopback update server, and release.p12 as the release key.
@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest{
    /**
     * The server thread reads status and body on each reply, and requests counts its hits.
     */
    static final String P="cn.gallanex.eboat";static String base,body;static int status,requests;static PrivateKey key;static byte[]cert;static AtomicBoolean checking;
    /**
     * Every reply carries Location: ok, and paths ending in ok always answer 200, so a followed
     * 302 would succeed; load can only fail by refusing it.
     */
    @BeforeClass public static void serve()throws Exception{HttpServer s=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);s.createContext("/eboat-android/",x->{requests++;byte[]b=body.getBytes(UTF_8);x.getResponseHeaders().add("Location","ok");x.sendResponseHeaders(x.getRequestURI().getPath().endsWith("ok")?200:status,b.length);x.getResponseBody().write(b);x.close();});s.start();
        // Port 0 picks a free port; the reflected checking flag lets await tell when a background
        // check has ended.
        System.setProperty("eboat.update.base",base="http://127.0.0.1:"+s.getAddress().getPort()+"/eboat-android/");java.lang.reflect.Field f=AppUpdates.class.getDeclaredField("checking");f.setAccessible(true);checking=(AtomicBoolean)f.get(null);
        char[]pw="eboat1".toCharArray();KeyStore ks=KeyStore.getInstance("PKCS12");ks.load(AppUpdatesTest.class.getResourceAsStream("/release.p12"),pw);key=(PrivateKey)ks.getKey("release",pw);cert=ks.getCertificate("release").getEncoded();}
    @Before public void setUp()throws Exception{shadowOf(getApplication().getPackageManager()).getInternalMutablePackageInfo(P).signatures=new android.content.pm.Signature[]{new android.content.pm.Signature(cert)};status=200;body=release(3).toString();requests=0;}
    /**
     * Signs the exact string AppUpdates.payload builds, so test data matches the form verify
     * checks.
     */
    static JSONObject sign(JSONObject o)throws Exception{Signature s=Signature.getInstance("SHA256withRSA");s.initSign(key);s.update(AppUpdates.payload(o).getBytes(UTF_8));return o.put("signature",Base64.encodeToString(s.sign(),Base64.NO_WRAP));}
    static JSONObject release(long code)throws Exception{return sign(new JSONObject().put("package",P).put("versionCode",code).put("version","1.0.2").put("apk","eboat-android-1.0.2.apk").put("sha256","a".repeat(64)).put("releaseNotes",new JSONArray().put("修复登录").put("新增航线")));}
    /**
     * Up to 200 rounds of 50 ms, about ten seconds, each idling the main looper so posted results
     * run; success also needs checking cleared.
     */
    static void await(BooleanSupplier c)throws Exception{for(int i=0;i<200&&!(c.getAsBoolean()&&!checking.get());i++){Thread.sleep(50);ShadowLooper.idleMainLooper();}assertTrue(c.getAsBoolean());}
    /**
     * Waiting for a dialog other than old tells a repeated check apart from the earlier one.
     */
    static AlertDialog answer(AlertDialog old,int which)throws Exception{await(()->ShadowAlertDialog.getLatestAlertDialog()!=old);AlertDialog d=(AlertDialog)ShadowAlertDialog.getLatestAlertDialog();d.getButton(which).performClick();ShadowLooper.idleMainLooper();return d;}
    static void toast(String text)throws Exception{await(()->text.equals(ShadowToast.getTextOfLatestToast()));}
    static MainActivity launch(){return Robolectric.buildActivity(MainActivity.class).setup().get();}

    @Test public void startShowsNewerReleaseOncePerDay()throws Exception{
        // versionCode 3 counts as newer, so launch alone shows the dialog, titled from the version
        // field with each note bulleted.
        launch();AlertDialog d=answer(null,BUTTON_NEGATIVE);assertFalse(d.isShowing());
        assertEquals("发现新版本 V1.0.2",shadowOf(d).getTitle());assertTrue(shadowOf(d).getMessage().toString().contains("• 修复登录\n• 新增航线"));
        // A second launch the same day must not reach the server.
        launch();Thread.sleep(300);assertEquals(1,requests);}

    @Test public void menuChecksByHand()throws Exception{
        // A fresh checked time suppresses the automatic check, so only the menu request reaches
        // the server.
        getApplication().getSharedPreferences("updates",0).edit().putLong("checked",System.currentTimeMillis()).commit();
        MainActivity a=launch();RoboMenu m=new RoboMenu(a);a.onCreateOptionsMenu(m);assertEquals("检查更新",m.getItem(0).getTitle());
        body=release(2).toString();a.onOptionsItemSelected(m.getItem(0));assertEquals("正在检查新版本…",ShadowToast.getTextOfLatestToast());toast("当前已是最新版本 V1.0.1");
        // Changing version after signing invalidates the release, which surfaces only as the
        // generic network toast with no dialog.
        body=release(3).put("version","1.0.3").toString();a.onOptionsItemSelected(m.getItem(0));toast("暂时无法检查更新，请检查网络后重试");assertNull(ShadowAlertDialog.getLatestAlertDialog());}

    @Test public void dialogOpensDownloadInBrowser()throws Exception{
        MainActivity a=launch();AlertDialog d=answer(null,BUTTON_POSITIVE);Intent i=shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW,i.getAction());assertEquals(base+"eboat-android-1.0.2.apk",i.getDataString());
        // checkActivities makes unresolvable intents throw, so the no-browser toast appears.
        shadowOf(getApplication()).checkActivities(true);AppUpdates.check(a,true);answer(d,BUTTON_POSITIVE);assertEquals("未找到可用浏览器，请稍后重试",ShadowToast.getTextOfLatestToast());}

    @Test public void verifyRefusesMalformedFields()throws Exception{
        // Pairs of field and bad value, each re-signed so only the field rule rejects it: foreign
        // package, other apk name, two-part version, uppercase digest, zero versionCode.
        String[]bad={"package","cn.other","apk","eboat-1.0.2.apk","version","1.0","sha256","A".repeat(64),"versionCode","0"};
        for(int i=0;i<10;i+=2)try{AppUpdates.verify(sign(release(3).put(bad[i],bad[i+1])),P,cert);fail(bad[i]);}catch(SecurityException e){assertEquals("invalid release",e.getMessage());}}

    @Test public void loadFollowsNoRedirectAndCapsSize()throws Exception{
        status=302;try{AppUpdates.load();fail();}catch(IOException e){assertEquals("update response",e.getMessage());}
        // This body is 65,544 bytes.
        status=200;body="{\"x\":\""+"a".repeat(65536)+"\"}";try{AppUpdates.load();fail();}catch(IOException e){assertEquals("update size",e.getMessage());}}
}
