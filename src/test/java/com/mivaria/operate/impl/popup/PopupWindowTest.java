package com.mivaria.operate.impl.popup;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.*;
import android.net.*;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.*;
import android.widget.*;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.UrlProjection;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PopupWindowTest implements DLLImplApk.Provider {

  private final Map<String, byte[]> answers = new ConcurrentHashMap<>();
  private final List<String> requests = new CopyOnWriteArrayList<>();
  private final CountDownLatch release = new CountDownLatch(1);
  private HttpServer server;
  private String base;
  private ActivityController<Activity> controller;

  @Before
  public void start() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      requests.add(path + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
      byte[] body = answers.get(path);
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        if (path.equals("/slow.apk")) {
          out.write(body, 0, body.length / 2);
          out.flush();
          release.await(5, TimeUnit.SECONDS);
          out.write(body, body.length / 2, body.length - body.length / 2);
        } else if (body != null) {
          out.write(body);
        }
      } catch (InterruptedException ignored) {
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    answer("/event/report", "{'code':0}");
    answer("/evaluation/submit", "{'code':0}");
    answer("/games", "{'code':0,'data':{'games':[{'id':7,'name':'Alpha','label':'RPG','icon_url':'" + base
        + "/icon.png','download_url':'" + base + "/app.apk'},{'id':9,'download_url':'" + base + "/slow.apk'}]}}");
    answers.put("/icon.png", Files.readAllBytes(new File("stubs/icon.png").toPath()));
    answers.put("/slow.apk", new byte[400_000]);
    controller = Robolectric.buildActivity(Activity.class).setup();
    DLLImplApk.singleton().start(this);
  }

  @Override
  public Activity gameActivity() {
    return controller.get();
  }

  @Override
  public String serverUrl() {
    return base;
  }

  @After
  public void stop() {
    release.countDown();
    DownloadHandler.cancelVendingDownload();
    GamePopupWindow.installReceiver = null;
    server.stop(0);
  }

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
    return shadowOf(gameActivity().getApplication()).getLatestPopupWindow();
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
    return gameActivity().getString(Res.string("thee_ope_impl_" + name));
  }

  private Intent started() {
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(gameActivity().getApplication()).getNextStartedActivity();
  }

  /** Clicks past the multiple-click interval. */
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
    await(() -> !find(view, "evaluation_container").isShown());
    awaitRequest("/evaluation/submit{'positive':true}");
    awaitRequest("{'type':'click','event':'evaluation','text':'Love it'}");
    return view;
  }

  private View h5Download(long expiredTime) throws Exception {
    View view = positive("{'has_app_download':1,'app_download_detail':{'web_url':'http://h5.test/app',"
        + "'expired_time':" + expiredTime + "}}");
    assertEquals("Get it", text(view, "h5_download_tv_content"));
    awaitRequest("{'type':'exposure','event':'h5_download'}");
    return view;
  }

  private ViewGroup openGames(View view) throws Exception {
    click(view, "evaluation_tv_negative");
    await(() -> popup().getContentView() != view);
    return (ViewGroup) find(popup().getContentView(), "games_list");
  }

  private View openDetail(int game) throws Exception {
    openGames(startEvaluation()).getChildAt(game).performClick();
    return popup().getContentView();
  }

  private void awaitStatus(View view, String text) throws InterruptedException {
    await(() -> text(view, "download_detail_tv_status").equals(text));
  }

  @Test
  public void startOpensEvaluationWindowAndReportsExposure() throws Exception {
    View view = startEvaluation();
    assertEquals("4.8 points", text(view, "evaluation_tv_points"));
    assertEquals("Enjoying it?", text(view, "evaluation_tv_content"));
    assertEquals("Love it", text(view, "evaluation_tv_positive"));
    assertEquals("No", text(view, "evaluation_tv_negative"));
    awaitRequest("/event/report{'type':'exposure','event':'evaluation'}");
  }

  @Test
  public void failuresToastAndRestoreTheNegativeButton() throws Exception {
    answers.remove("/evaluation/submit");
    View view = startEvaluation();
    click(view, "evaluation_tv_positive");
    awaitToast(string("event_popup_window_network_error"));
    ShadowToast.reset();
    click(view, "evaluation_tv_negative");
    assertTrue(find(view, "evaluation_iv_process").isShown());
    awaitToast(string("event_popup_window_network_error"));
    assertEquals("No", text(view, "evaluation_tv_negative"));

    answer("/evaluation/submit", "{'code':0}");
    answer("/games", "{'code':5,'message':'no games'}");
    click(view, "evaluation_tv_negative");
    awaitToast("no games");
    assertEquals("No", text(view, "evaluation_tv_negative"));
    assertFalse(find(view, "evaluation_iv_process").isShown());
  }

  @Test
  public void negativeOpensGamesWindowWhoseGameOpensItsDetail() throws Exception {
    View view = startEvaluation();
    PopupWindow evaluation = popup();
    ViewGroup list = openGames(view);
    assertFalse(evaluation.isShowing());
    awaitRequest("{'type':'click','event':'evaluation','text':'No'}");
    awaitRequest("/games{'scene':'s'}");
    assertEquals(2, list.getChildCount());
    list.getChildAt(0).performClick();
    assertEquals("Alpha", text(popup().getContentView(), "download_detail_tv_name"));
  }

  @Test
  public void positiveShowsLinkOrThanksAndCloseReportsWhichOne() throws Exception {
    View expired = h5Download(1000);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2000));
    click(expired, "h5_download_tv_button");
    awaitToast(string("h5_download_expired"));
    assertNull(started());
    click(expired, "evaluation_iv_close");
    click(h5Download(4102444800L), "h5_download_tv_button");
    assertEquals("http://h5.test/app", started().getDataString());
    assertFalse(popup().isShowing());

    View thanks = positive("{'has_app_download':0}");
    assertTrue(find(thanks, "h5_download_completed_container").isShown());
    awaitRequest("{'type':'exposure','event':'h5_download_completed'}");
    click(thanks, "evaluation_iv_close");
    click(startEvaluation(), "evaluation_iv_close");
    assertFalse(popup().isShowing());
    for (String event : new String[] {"evaluation", "h5_download", "h5_download_completed"}) {
      awaitRequest("{'type':'click','event':'" + event + "','text':'close'}");
    }
  }

  @Test
  public void gameDetailDownloadsInstallsAndAsksToInstallOnClose() throws Exception {
    answers.put("/app.apk", new byte[3000]);
    View view = openDetail(0);
    assertEquals("RPG", text(view, "download_detail_tv_label"));
    awaitStatus(view, string("vending_app_download_install"));
    assertEquals(string("vending_app_download_detail_complete_toast"), ShadowToast.getTextOfLatestToast());
    Uri apk = started().getData();
    assertEquals("content://com.mivaria.operate.fileprovider/download/7.apk", apk.toString());
    awaitRequest("{'type':'download_result','success':true,'game_id':7,'game_name':'Alpha'}");
    await(() -> ((ImageView) find(view, "download_detail_niv")).getDrawable() instanceof RoundedBitmapDrawable);

    click(view, "download_detail_iv_close");
    assertEquals(string("vending_app_install_stay_title"), text(dialog(), "vending_download_stay_title"));
    click(dialog(), "vending_download_stay_positive");
    assertEquals(apk, started().getData());
    click(view, "download_detail_iv_close");
    click(dialog(), "vending_download_stay_negative");
    assertFalse(popup().isShowing());
  }

  @Test
  public void closeWhileDownloadingAsksToStay() throws Exception {
    View view = openDetail(1);
    String downloading = string("vending_app_download_detail_progress") + " 50%";
    awaitStatus(view, downloading);
    click(view, "download_detail_iv_close");
    click(dialog(), "vending_download_stay_positive");
    assertTrue(popup().isShowing());
    click(view, "download_detail_iv_close");
    click(dialog(), "vending_download_stay_negative");
    assertFalse(popup().isShowing());
    release.countDown();
    Thread.sleep(200);
    assertNull(started());
  }

  private void addVendingApp(String packageName) {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = packageName;
    shadowOf(gameActivity().getPackageManager()).addResolveInfoForIntent(new Intent(DownloadHandler.ROUTE_ACTION), info);
  }

  private String routed() {
    Intent route = started();
    return route == null ? null : route.getAction() + route.getStringExtra("data");
  }

  @Test
  public void failedDownloadRetriesAndInstalledVendingAppOpensGameDetail() throws Exception {
    View view = openDetail(0);
    awaitStatus(view, string("download_error_retry"));
    assertEquals("java.io.IOException: HTTP 404", ShadowToast.getTextOfLatestToast());
    shadowOf(gameActivity().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    click(view, "download_detail_tv_status");
    awaitStatus(view, string("net_work_error_retry"));
    assertEquals(string("download_error_io"), ShadowToast.getTextOfLatestToast());

    String gameDetail = DownloadHandler.ROUTE_ACTION
        + "{'router':'game\\/detail','params':{'id':7,'auto_download':true}}".replace('\'', '"');
    addVendingApp("com.ssbq.vending");
    controller.pause().resume();
    click(view, "download_detail_tv_status");
    assertEquals(gameDetail, routed());

    gameActivity().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other")));
    assertNull(routed());
    gameActivity().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.ssbq.vending")));
    assertEquals(gameDetail, routed());
    click(view, "download_detail_iv_close");
    assertFalse(popup().isShowing());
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
    assertFalse(DownloadHandler.isSizeComplete("2.4M / 2.5M"));

    File file = new File(gameActivity().getFilesDir(), "d/sub/a.apk");
    file.getParentFile().mkdirs();
    file.createNewFile();
    DownloadHandler.deleteDirectory(file.getParentFile().getParentFile());
    assertFalse(file.exists());
  }
}
