package com.mivaria.operate.impl.popup;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.UrlProjection;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PopupWindowTest {

  private final Map<String, byte[]> answers = new ConcurrentHashMap<>();
  private final List<String> requests = new CopyOnWriteArrayList<>();
  private final CountDownLatch release = new CountDownLatch(1);
  private HttpServer server;
  private String base;
  private ActivityController<Activity> controller;
  private Activity activity;

  @Before
  public void start() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      requests.add(path + new String(exchange.getRequestBody().readAllBytes(), UTF_8)
          + exchange.getRequestHeaders().getFirst("referer"));
      byte[] body = answers.get(path);
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        if (body != null) {
          // slow.apk: half, then the rest once released
          int half = path.equals("/slow.apk") ? body.length / 2 : body.length;
          out.write(body, 0, half);
          out.flush();
          if (release.await(half < body.length ? 5 : 0, TimeUnit.SECONDS)) {
            out.write(body, half, body.length - half);
          }
        }
      } catch (InterruptedException ignored) {
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    answer("/event/report", "{'code':0}");
    answer("/evaluation/submit", "{'code':0}");
    answer("/games", "{'code':0,'data':{'games':[{'id':7,'name':'Alpha','label':'RPG','icon_url':'" + base
        + "/icon.png','download_url':'" + base + "/app.apk'},{'id':8,'name':'Beta','label':'Puzzle'}]}}");
    answers.put("/icon.png", Files.readAllBytes(new File("stubs/icon.png").toPath()));
    controller = Robolectric.buildActivity(Activity.class).setup();
    activity = controller.get();
    DLLImplApk.singleton().start(new DLLImplApk.Provider() {
      @Override
      public Activity gameActivity() {
        return activity;
      }

      @Override
      public String serverUrl() {
        return base;
      }
    });
  }

  @After
  public void stop() {
    release.countDown();
    DownloadHandler.cancelVendingDownload();
    GamePopupWindow.installReceiver = null;
    server.stop(0);
  }

  /** JSON with ' for " */
  private void answer(String path, String json) {
    answers.put(path, json.replace('\'', '"').getBytes(UTF_8));
  }

  private void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  private void awaitRequest(String part) throws InterruptedException {
    await(() -> requests.stream().anyMatch(request -> request.contains(part.replace('\'', '"'))));
  }

  private void awaitToast(String text) throws InterruptedException {
    await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
  }

  private PopupWindow popup() {
    return shadowOf(activity.getApplication()).getLatestPopupWindow();
  }

  private View dialog() {
    return ShadowDialog.getLatestDialog().getWindow().getDecorView();
  }

  private View find(View view, String id) {
    return view.findViewById(Res.id("thee_ope_impl_" + id));
  }

  private String text(View view, String id) {
    return ((TextView) find(view, id)).getText().toString();
  }

  private String string(String name) {
    return activity.getString(Res.string("thee_ope_impl_" + name));
  }

  /** Clicks past OnPreventMultipleClickListener's interval. */
  private void click(View view, String id) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    find(view, id).performClick();
  }

  private View startEvaluation() throws Exception {
    PopupWindowController.showEvaluationWindow(("{'points':'<b>4.8</b> points','content':'Enjoying it?',"
        + "'positive_text':'Love it','negative_text':'No','h5_download':'Get it','games_request':{'scene':'s'}}")
        .replace('\'', '"'));
    return popup().getContentView();
  }

  private View positive(String submitData) throws Exception {
    answer("/evaluation/submit", "{'code':0,'data':" + submitData + "}");
    View view = startEvaluation();
    click(view, "evaluation_tv_positive");
    await(() -> find(view, "evaluation_container").getVisibility() == View.GONE);
    awaitRequest("/evaluation/submit{'positive':true}");
    awaitRequest("{'type':'click','event':'evaluation','text':'Love it'}");
    return view;
  }

  private View h5Download(long expiredTime) throws Exception {
    View view = positive("{'has_app_download':1,'app_download_detail':{'web_url':'http://h5.test/app',"
        + "'expired_time':" + expiredTime + "}}");
    assertEquals(View.VISIBLE, find(view, "h5_download_container").getVisibility());
    assertEquals("Get it", text(view, "h5_download_tv_content"));
    awaitRequest("{'type':'exposure','event':'h5_download'}");
    return view;
  }

  private ViewGroup openGames(View view) throws Exception {
    click(view, "evaluation_tv_negative");
    await(() -> popup().getContentView() != view);
    return (ViewGroup) find(popup().getContentView(), "games_list");
  }

  private View openDetail() throws Exception {
    openGames(startEvaluation()).getChildAt(0).performClick();
    return popup().getContentView();
  }

  private void awaitStatus(View view, String text) throws InterruptedException {
    await(() -> text(view, "download_detail_tv_status").equals(text));
  }

  @Test
  public void startOpensEvaluationWindowAndReportsExposure() throws Exception {
    View view = startEvaluation();
    assertTrue(popup().isShowing());
    assertEquals("4.8 points", text(view, "evaluation_tv_points"));
    assertEquals("Enjoying it?", text(view, "evaluation_tv_content"));
    assertEquals("Love it", text(view, "evaluation_tv_positive"));
    assertEquals("No", text(view, "evaluation_tv_negative"));
    awaitRequest("/event/report{'type':'exposure','event':'evaluation'}");
  }

  @Test
  public void positiveWithAppDownloadOpensLinkInBrowser() throws Exception {
    click(h5Download(4102444800L), "h5_download_tv_button");
    assertEquals("http://h5.test/app", shadowOf(activity).getNextStartedActivity().getDataString());
    assertFalse(popup().isShowing());
  }

  @Test
  public void expiredLinkIsNotOpened() throws Exception {
    View view = h5Download(1000);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2000));
    click(view, "h5_download_tv_button");
    assertNull(shadowOf(activity).getNextStartedActivity());
    awaitToast(string("h5_download_expired"));
  }

  @Test
  public void positiveWithoutAppDownloadThanks() throws Exception {
    View view = positive("{'has_app_download':0}");
    assertEquals(View.VISIBLE, find(view, "h5_download_completed_container").getVisibility());
    awaitRequest("{'type':'exposure','event':'h5_download_completed'}");
    click(view, "h5_download_completed_tv_button");
    assertFalse(popup().isShowing());
  }

  @Test
  public void failedSubmitToastsNetworkErrorAndRestoresNegative() throws Exception {
    answers.remove("/evaluation/submit");
    View view = startEvaluation();
    click(view, "evaluation_tv_positive");
    awaitToast(string("event_popup_window_network_error"));
    ShadowToast.reset();
    click(view, "evaluation_tv_negative");
    assertEquals("", text(view, "evaluation_tv_negative"));
    assertEquals(View.VISIBLE, find(view, "evaluation_iv_process").getVisibility());
    awaitToast(string("event_popup_window_network_error"));
    assertEquals("No", text(view, "evaluation_tv_negative"));
    assertEquals(View.GONE, find(view, "evaluation_iv_process").getVisibility());
  }

  @Test
  public void negativeOpensGamesWindowWhoseGameOpensItsDetail() throws Exception {
    View view = startEvaluation();
    PopupWindow evaluation = popup();
    ViewGroup list = openGames(view);
    assertFalse(evaluation.isShowing());
    awaitRequest("{'type':'click','event':'evaluation','text':'No'}");
    awaitRequest("/evaluation/submit{'positive':false}");
    awaitRequest("/games{'scene':'s'}");
    assertEquals("Beta  Puzzle", ((TextView) list.getChildAt(1)).getText().toString());
    list.getChildAt(0).performClick();
    assertEquals("Alpha", text(popup().getContentView(), "download_detail_tv_name"));
  }

  @Test
  public void failedGamesRequestToastsItsMessage() throws Exception {
    answer("/games", "{'code':5,'message':'no games'}");
    View view = startEvaluation();
    click(view, "evaluation_tv_negative");
    awaitToast("no games");
    assertEquals("No", text(view, "evaluation_tv_negative"));
    assertEquals(View.GONE, find(view, "evaluation_iv_process").getVisibility());
    assertTrue(popup().isShowing());
  }

  @Test
  public void closeReportNamesTheShowingContainer() throws Exception {
    click(startEvaluation(), "evaluation_iv_close");
    assertFalse(popup().isShowing());
    click(h5Download(4102444800L), "evaluation_iv_close");
    click(positive("{}"), "evaluation_iv_close");
    for (String event : new String[] {"evaluation", "h5_download", "h5_download_completed"}) {
      awaitRequest("{'type':'click','event':'" + event + "','text':'close'}");
    }
  }

  @Test
  public void gameDetailDownloadsInstallsAndAsksToInstallOnClose() throws Exception {
    answers.put("/app.apk", new byte[3000]);
    View view = openDetail();
    assertEquals("RPG", text(view, "download_detail_tv_label"));
    awaitStatus(view, string("vending_app_download_install"));
    assertEquals(string("vending_app_download_detail_complete_toast"), ShadowToast.getTextOfLatestToast());
    Intent installer = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals("content://com.mivaria.operate.fileprovider/download/7.apk", installer.getDataString());
    awaitRequest("{'type':'download_result','success':true,'game_id':7,'game_name':'Alpha'}");
    await(() -> ((ImageView) find(view, "download_detail_niv")).getDrawable() instanceof RoundedBitmapDrawable);
    awaitRequest("/icon.pnghttps://sdk.gamehub.example");

    click(view, "download_detail_iv_close");
    assertEquals(string("vending_app_install_stay_title"), text(dialog(), "vending_download_stay_title"));
    click(dialog(), "vending_download_stay_positive");
    assertEquals(installer.getData(), shadowOf(activity.getApplication()).getNextStartedActivity().getData());
    click(view, "download_detail_iv_close");
    click(dialog(), "vending_download_stay_negative");
    assertFalse(popup().isShowing());
  }

  @Test
  public void failedDownloadShowsRetryAndRetries() throws Exception {
    View view = openDetail();
    awaitStatus(view, string("download_error_retry"));
    assertEquals("java.io.IOException: HTTP 404", ShadowToast.getTextOfLatestToast());
    shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    click(view, "download_detail_tv_status");
    awaitStatus(view, string("net_work_error_retry"));
    assertEquals(string("download_error_io"), ShadowToast.getTextOfLatestToast());
    click(view, "download_detail_iv_close");
    assertFalse(popup().isShowing());
  }

  @Test
  public void closeWhileDownloadingAsksToStay() throws Exception {
    answers.put("/slow.apk", new byte[400_000]);
    answer("/games", "{'code':0,'data':{'games':[{'id':9,'download_url':'" + base + "/slow.apk'}]}}");
    View view = openDetail();
    String downloading = string("vending_app_download_detail_progress") + " 50%";
    awaitStatus(view, downloading);
    click(view, "download_detail_iv_close");
    click(dialog(), "vending_download_stay_positive");
    assertTrue(popup().isShowing());
    click(view, "download_detail_iv_close");
    click(dialog(), "vending_download_stay_negative");
    assertFalse(popup().isShowing());
    awaitRequest("{'type':'click','event':'download_stay','text':'Cancel','downloaded':false,'game_id':9}");
    release.countDown();
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(downloading, text(view, "download_detail_tv_status"));
  }

  private void addVendingApp(String packageName) {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = packageName;
    info.activityInfo.name = packageName + ".Main";
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DownloadHandler.ROUTE_ACTION), info);
  }

  private String routed() {
    Intent route = shadowOf(activity).getNextStartedActivity();
    return route == null ? null : route.getAction() + route.getStringExtra("data");
  }

  @Test
  public void installedVendingAppOpensGameDetail() throws Exception {
    String gameDetail = DownloadHandler.ROUTE_ACTION
        + "{'router':'game\\/detail','params':{'id':7,'auto_download':true}}".replace('\'', '"');
    View view = openDetail();
    awaitStatus(view, string("download_error_retry"));
    addVendingApp("com.ssbq.vending");
    controller.pause().resume();
    assertEquals(string("vending_app_download_detail_complete"), text(view, "download_detail_tv_status"));
    click(view, "download_detail_tv_status");
    assertEquals(gameDetail, routed());

    activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other")));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(routed());
    activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.ssbq.vending")));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(gameDetail, routed());
  }

  @Test
  public void downloadHandlerCalls() throws Exception {
    DownloadHandler.openHomeTab();
    assertEquals(DownloadHandler.ROUTE_ACTION + "{\"router\":\"home\",\"params\":{\"tab_keys\":\"main-indexClassify\"}}",
        routed());
    addVendingApp("com.other.vending");
    assertFalse(DownloadHandler.hasVendingApp());
    addVendingApp("com.ssbq.vending");
    assertTrue(DownloadHandler.hasVendingApp());

    DownloadHandler.installApk(new UrlProjection("u", "/no/such.apk"));
    assertEquals(string("upd_error_no_file"), ShadowToast.getTextOfLatestToast());

    assertTrue(DownloadHandler.isSizeComplete("2.5M / 2.5M"));
    assertFalse(DownloadHandler.isSizeComplete("1.0M / 2.5M"));

    File file = new File(activity.getFilesDir(), "d/sub/a.apk");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), new byte[1]);
    DownloadHandler.deleteDirectory(new File(activity.getFilesDir(), "d"));
    assertFalse(file.exists());
  }
}
