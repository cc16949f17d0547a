/*
 * Pins down the data rules behind the class-post list. These cover how the adapter merges pages,
 * how pull-up paging switches modes and rolls back a failed page, and how a failed picture upload
 * is retried. They also cover how list entities parse and how the local store counts new posts.
 * The retry test adds a local HttpServer to capture the final post form.
 */
package cn.dorneza.daydayup;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import cn.dorneza.all.model.IListEntity;
import cn.dorneza.all.model.WeiboBean;
import cn.dorneza.daydayup.adapter.MyBaseAdapter;
import cn.dorneza.daydayup.data.AppMsgDB;
import cn.dorneza.daydayup.frags.WeiboListFrag;
import cn.dorneza.daydayup.service.UploadBBsService;
import cn.dorneza.daydayup.service.UploadBBsThread;
import cn.dorneza.daydayup.util.FileUtils;
import cn.dorneza.daydayup.util.JsonUtil;
import cn.dorneza.daydayup.util.TimeUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qiniu.android.utils.Etag;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;

public class WeiboRulesTest extends AppTestBase {

	@SafeVarargs
	private static <T> ArrayList<T> list(T... items) {
		return new ArrayList<T>(Arrays.asList(items));
	}

	@Test
	public void putDataResetsOnPageOneAndReplacesARepeatedPage() {
		MyBaseAdapter<String> a = new MyBaseAdapter<String>() {
			public View getView(int position, View convertView, ViewGroup parent) {
				return null;
			}
		};
		// The third argument is the total row count, and page 2 appends. Sending page 2 again
		// replaces the rows it added (c, d become c2, d2, e) instead of adding them twice, and
		// page 1 clears everything.
		a.putData(list("a", "b"), 1, 5);
		a.putData(list("c", "d"), 2, 5);
		assertEquals(list("a", "b", "c", "d"), a.getList());
		a.putData(list("c2", "d2", "e"), 2, 5);
		assertEquals(list("a", "b", "c2", "d2", "e"), a.getList());
		a.putData(list("x"), 1, 1);
		assertEquals(list("x"), a.getList());
		assertEquals(1, a.getTotal());
	}

	static void idleUntilLoaded(final PullToRefreshListView lv) throws Exception {
		idleUntil("load", new Callable<Boolean>() {
			public Boolean call() {
				return !lv.isRefreshing();
			}
		});
	}

	/**
	 * Setting PULL_FROM_END first makes setRefreshing load the next page instead of the first.
	 * BOTH is restored before waiting, and the list must start in BOTH.
	 */
	static void pullUp(PullToRefreshListView lv) throws Exception {
		assertEquals(Mode.BOTH, lv.getMode());
		lv.setMode(Mode.PULL_FROM_END);
		lv.setRefreshing(true);
		lv.setMode(Mode.BOTH);
		idleUntilLoaded(lv);
	}

	@Test
	public void pullUpStaysWhileRowsAreMissingAndAFailedPageRollsBack() throws Exception {
		WeiboListFrag f = WeiboJobsTest.openWeibo(startLoggedIn("teacher2", "t2pass"));
		PullToRefreshListView lv = f.getPullToRefreshListView();
		assertEquals(Mode.PULL_FROM_START, lv.getMode());
		// All three posts fit in the default page, so only pull-down is offered. With a page size
		// of 2, the refreshed first page holds w3 and w2, and pull-up opens because a row is still
		// missing.
		f.mPageSize = 2;
		lv.setRefreshing(true);
		idleUntilLoaded(lv);
		assertEquals(Mode.BOTH, lv.getMode());
		assertEquals(list("w3", "w2"), Arrays.asList(f.mAdapter.getItem(0).getID(), f.mAdapter.getItem(1).getID()));
		pullUp(lv);
		// Once w1 is loaded nothing is missing, and pull-up closes again.
		assertEquals(Mode.PULL_FROM_START, lv.getMode());
		assertEquals("w1", f.mAdapter.getItem(2).getID());
		lv.setRefreshing(true);
		idleUntilLoaded(lv);
		assertEquals(Mode.BOTH, lv.getMode());
		// With the server stopped the next page fails: the page index goes back to 1 and the two
		// loaded rows stay.
		server.stop();
		pullUp(lv);
		assertEquals(1, f.mPageIndex);
		assertEquals(2, f.mAdapter.getCount());
	}

	private static String key(File f) {
		// Rebuilds the upload key from qiniu_, today's yy/MM/dd/ folder, the Etag of the bytes
		// FileZipByte makes of the file, and .jpg.
		return "qiniu_" + TimeUtil.getDateTimeNow("yy/MM/dd/") + Etag.data(FileUtils.FileZipByte(f, null)) + ".jpg";
	}

	@Test
	public void retriedUploadResumesAtTheFailedPictureAndJoinsKeysWithoutTrailingComma() throws Exception {
		startLoggedIn("teacher1", "t1pass");
		final Map<String, String> form = new ConcurrentHashMap<String, String>();
		// Port 0 lets the system pick a free port. The handler records each posted form field,
		// URL-decoded, and answers with a success state.
		HttpServer capture = HttpServer.create(new InetSocketAddress(InetAddress.getByName("www.server.example"), 0), 0);
		capture.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				for (String kv : new String(ex.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
					String[] p = kv.split("=", 2);
					form.put(p[0], URLDecoder.decode(p[1], "UTF-8"));
				}
				byte[] ok = "{\"State\":true}".getBytes();
				ex.sendResponseHeaders(200, ok.length);
				ex.getResponseBody().write(ok);
				ex.close();
			}
		});
		capture.start();
		File a = WeiboJobsTest.jpeg("a.jpg", Color.RED), b = WeiboJobsTest.jpeg("b.jpg", Color.BLUE);
		UploadBBsService svc = Robolectric.buildService(UploadBBsService.class).create().get();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("content", "两张");
		// Once both pictures are up, the thread posts the content and the picture keys to the
		// capture server.
		final UploadBBsThread t = new UploadBBsThread(svc, params, list(a.getPath(), b.getPath()),
				"http://www.server.example:" + capture.getAddress().getPort() + "/post", -1, 1);
		try {
			ShareApp.getInstance().getMultiThreadPool().execute(t);
			// the first picture's completion waits for the main looper: break the upload address before it runs
			for (long end = System.currentTimeMillis() + 15000; server.file(key(a)) == null;) {
				assertTrue(System.currentTimeMillis() < end);
				Thread.sleep(10);
			}
			System.setProperty("qiniu.upload.url", "http://www.server.example:1/upload");
			// The failed thread is parked in the app's upload-failure map.
			idleUntil("failure", new Callable<Boolean>() {
				public Boolean call() {
					return ShareApp.getInstance().getUpfailList() != null
							&& ShareApp.getInstance().getUpfailList().containsValue(t);
				}
			});
			System.clearProperty("qiniu.upload.url");
			// RetryUpload names the parked thread by its hash code; with the address restored the
			// post goes through.
			svc.onStartCommand(new Intent().putExtra("RetryUpload", t.hashCode()), 0, 2);
			idleUntil("post", new Callable<Boolean>() {
				public Boolean call() {
					return form.containsKey("imgUrls");
				}
			});
		} finally {
			System.clearProperty("qiniu.upload.url");
			capture.stop(0);
		}
		// The keys are joined in picture order with one comma between them and none at the end.
		assertEquals(key(a) + "," + key(b), form.get("imgUrls"));
		assertEquals("两张", form.get("content"));
	}

	/**
	 * A concrete subclass, so the element type comes from the class itself rather than from a
	 * TypeReference.
	 */
	static class WeiboPage extends IListEntity<WeiboBean> {
	}

	@Test
	public void setListKeepsParsedBeansAndConvertsJsonObjects() {
		IListEntity<WeiboBean> e = JsonUtil.parseObject("{\"State\":true,\"Count\":7,\"List\":[{\"ID\":\"w1\",\"SmallImgPath\":[\"k1\"]}]}",
				new TypeReference<IListEntity<WeiboBean>>() {
				}.getType());
		assertEquals(7, e.getCount());
		assertEquals(list("k1"), e.getList().get(0).getSmallImgPath());
		// Setting null or an empty list keeps the parsed rows.
		e.setList(null);
		e.setList(new ArrayList<WeiboBean>());
		assertEquals("w1", e.getList().get(0).getID());
		WeiboPage p = new WeiboPage();
		// The raw ArrayList lets a fastjson JSONObject through, and setList turns it into a
		// WeiboBean.
		p.setList(new ArrayList(list(JSON.parseObject("{\"ID\":\"w2\",\"IsCollect\":true}"))));
		assertTrue(p.getList().get(0).getIsCollect());
	}

	@Test
	public void insertWeiboCountsOnlyPostsNotSeenBefore() {
		WeiboBean[] w = new WeiboBean[3];
		for (int i = 0; i < 3; i++) {
			w[i] = new WeiboBean();
			w[i].setID("w" + i);
		}
		AppMsgDB db = AppMsgDB.getInstance();
		// InsertWeibo returns how many posts had ids not yet stored under its first argument. That
		// gives 2, then only w2, then none, while w0 counts again under another value.
		assertEquals(2, db.InsertWeibo(1020, list(w[0], w[1])));
		assertEquals(1, db.InsertWeibo(1020, list(w[1], w[2])));
		assertEquals(0, db.InsertWeibo(1020, list(w[0], w[1], w[2])));
		assertEquals(1, db.InsertWeibo(1030, list(w[0])));
	}
}
