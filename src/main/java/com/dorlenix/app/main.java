/*
 * Builds the home screen: onCreate binds the views, then queues work on a main-thread handler that
 * fetches the tag bar, the latest-update grid, the ranking list and a remote config, each over
 * OkHttp. Each response is parsed as JSON, built into list items on the network thread, and handed
 * back to the UI thread to set adapters. Loading the tags triggers the first page of the comic
 * grid and installs pull-to-refresh and load-more, which share the static page counter. The
 * client, handler and several views are static fields, so the static setComic, getadinfo and
 * addDownloaditem work only after onCreate has assigned them.
 */
package com.dorlenix.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.dorlenix.app.adapter.comic;
import com.dorlenix.app.adapter.phb;
import com.dorlenix.app.adapter.tag;
import com.dorlenix.app.list.list_comic;
import com.dorlenix.app.list.list_phb;
import com.dorlenix.app.list.list_tag;
import com.dorlenix.app.tool.BrowserUtils;
import com.dorlenix.app.tool.ImageDownloadManager;
import com.dorlenix.app.tool.MaterialDialog;
import com.dorlenix.app.tool.NavigationBarHelper;
import com.dorlenix.app.tool.ProgressDialogUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class main extends AppCompatActivity {

    public static RecyclerView comiclists;
    /**
     * Set by setComic in append mode to the list behind the grid's current adapter, so a new page
     * is added to that same list in place.
     */
    public static List<list_comic> list_comicLists;
    private RecyclerView zjgxlist;
    private RecyclerView phblists;
    public static SmartRefreshLayout smart;
    /**
     * 1 keeps the default layout; 2 turns the tag bar into a vertical column beside the grid, in
     * both setLayoutMod and setTag.
     */
    private int LayoutMod=1;
    /**
     * Raised by one for every tag entry setTag reads.
     */
    public static int tags=0;
    public static int checktag;
    public static int tagposition;
    public static OkHttpClient client;
    public static Handler handler;
    /**
     * Page number of the comic grid: reset to 1 on refresh, raised by load-more, and lowered again
     * by setComic when an appended page fails.
     */
    public static int page=1;
    /**
     * Tag id sent with every comic-list request; setTag fills it from the first tag it reads, only
     * while it is still null.
     */
    public static String oneTagid;
    public static String adtext;
    public static int adcs;
    public static String adswitch;
    public static String adbtn;
    /**
     * Compared with the "ver" value of the remote config; a larger remote value opens the update
     * dialog.
     */
    public static int Appver=102;
    public static comic xadapter;
    public static ImageDownloadManager downloadManager;
    public static String weburl;
    public static BottomNavigationView bottomNavigationView;
    public static RecyclerView taglists;
    /**
     * Column count of the comic grid's GridLayoutManager.
     */
    public static int Lie=3;
    public static String YmdFile;
    public static int year,month,day;
    // The comic source and the config host; every request goes to these (tests and the start point them at the stand-in).
    public static String comicSource="https://api.comic-source.example/bqgmh/bqgmh.php";
    public static String configHost="https://app.config-host.example/dncomic/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the window draw under the system bars; setnav then lifts the bottom bar by the
        // navigation bar height.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.main);
        bottomNavigationView=findViewById(R.id.bnav);
        zjgxlist=findViewById(R.id.zjgxlist);
        phblists=findViewById(R.id.phblist);
        downloadManager = ImageDownloadManager.getInstance(this);
        smart=findViewById(R.id.smart);
        taglists=findViewById(R.id.taglist);
        comiclists=findViewById(R.id.comiclist);
        // The client and handler must exist before setTag, getadinfo and the list loaders below
        // run, since each of them posts to the handler and enqueues on the client.
        client=new OkHttpClient();
        handler=new Handler(Looper.getMainLooper());
        // setnav reads bottomNavigationView, so it has to come after the findViewById above.
        setnav();
        setTag(main.this);
        findViewById(R.id.uigosearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(main.this, search.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(main.this, ls.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.lsgkjl).setOnClickListener(v -> startActivity(new Intent(main.this,ls.class)));

        getadinfo(main.this);
        // Each date read is guarded by API level 26; below it, today stays null and year, month
        // and day keep their earlier values.
        LocalDate today = null;
        if(android.os.Build.VERSION.SDK_INT>=26){today = LocalDate.now();		}//get语句获取当前的日期。

        if(android.os.Build.VERSION.SDK_INT>=26){year=today.getYear();}//get语句根据参数获取当前年月日（年／int）

        if(android.os.Build.VERSION.SDK_INT>=26){month=today.getMonthValue();}//get语句根据参数获取当前年月日（月／int）

        if(android.os.Build.VERSION.SDK_INT>=26){	day=today.getDayOfMonth();}//get语句根据参数获取当前年月日（日／int）
        // Parts are joined without separators or zero padding, so month 3 and day 15 add "315" to
        // the year in the file name.
        YmdFile=getExternalFilesDir(null)+"/Ymd/"+year+month+day+".txt";

        // The active indicator is made transparent so that the selected item shows only through
        // the icon tint set below.
        bottomNavigationView.setItemActiveIndicatorColor(ColorStateList.valueOf(Color.TRANSPARENT));
        int[] colors = {getColor(R.color.zhuse), getColor(R.color.huise)};
        // ColorStateList takes the first matching state set, so checked items get zhuse; the empty
        // set matches every state and must stay last to give all other items huise.
        int[][] states = {{android.R.attr.state_checked}, {}};
        bottomNavigationView.setItemIconTintList(new ColorStateList(states, colors));
        sethomeclick();
        setZjgxlist(main.this);
        setPhblist(main.this);
        setLayoutMod(main.this);

    }
    /**
     * Only mode 2 changes anything: the container turns horizontal and the tag list shrinks to its
     * content width, placing it beside the grid.
     */
    private void setLayoutMod(Context context){
        if(LayoutMod==2){
            LinearLayout linearLayout=findViewById(R.id.linea);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            findViewById(R.id.taglist).getLayoutParams().width= ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }


    /**
     * Makes the two home tabs exclusive: the tapped label turns dark and grows to 18sp, the other
     * turns grey at 17sp, and only the tapped tab's list stays visible.
     */
    private void sethomeclick(){
        TextView zjgx=findViewById(R.id.zjgx);
        TextView phb=findViewById(R.id.phb);
        zjgx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zjgx.setTextColor(Color.parseColor("#232323"));
                phb.setTextColor(Color.parseColor("#9e9e9e"));
                zjgx.setTextSize(18f);
                phb.setTextSize(17f);
                zjgxlist.setVisibility(View.VISIBLE);
                phblists.setVisibility(View.GONE);
            }
        });
        phb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phb.setTextColor(Color.parseColor("#232323"));
                zjgx.setTextColor(Color.parseColor("#9e9e9e"));
                zjgx.setTextSize(17f);
                phb.setTextSize(18f);
                zjgxlist.setVisibility(View.GONE);
                phblists.setVisibility(View.VISIBLE);
            }
        });
    }



    /**
     * Fetches the ranking list and shows it vertically; on a network failure it calls itself again
     * from the UI thread, so it keeps retrying until a response arrives.
     */
    private void setPhblist(Context context){
        handler.post(new Runnable() {
            @Override
            public void run() {
                Request request=new Request.Builder().get()
                        .url(comicSource+"?type=phb")
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        runOnUiThread(()->setPhblist(context));
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        try {
                            List<list_phb> list=new ArrayList<list_phb>();
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            JSONArray listArray =jsonObject.getJSONArray("list");
                            for(int i=0;i<listArray.length();i++){
                                // Each entry is re-parsed from its string form, so entries must be
                                // JSON objects; any other entry throws JSONException, and then no
                                // list is shown.
                                JSONObject listObject = new JSONObject(listArray.optString(i));
                                list.add(new list_phb(listObject.optString("rank"), listObject.optString("name"),
                                        listObject.optString("comicid")));
                            }
                            // Adapter and layout manager are set on the UI thread, since
                            // onResponse runs on an OkHttp worker thread.
                            runOnUiThread(()->{
                                phblists.setAdapter(new phb(context, list));
                                phblists.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                            });
                        } catch (JSONException ignored) {}
                    }
                });
            }
        });

    }


    /**
     * Fetches the latest updates into a three-column grid, retrying on network failure like
     * setPhblist; entries are read from the "name", "image" and "comicid" keys.
     */
    private void setZjgxlist(Context context){
        handler.post(new Runnable() {
            @Override
            public void run() {
                Request request=new Request.Builder().get()
                        .url(comicSource+"?type=updatecomic")
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        runOnUiThread(()->setZjgxlist(context));
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        try {
                            List<list_comic> list=new ArrayList<list_comic>();
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            JSONArray listArray =jsonObject.getJSONArray("list");
                            for(int i=0;i<listArray.length();i++){
                                JSONObject listObject = new JSONObject(listArray.optString(i));
                                list.add(new list_comic(listObject.optString("name"),listObject.optString("image")
                                        ,listObject.optString("comicid")));
                            }
                            runOnUiThread(()->{
                                zjgxlist.setAdapter(new comic(context, list));
                                zjgxlist.setLayoutManager(new GridLayoutManager(context, 3));
                            });
                        } catch (JSONException ignored) {}
                    }
                });
            }
        });

    }

    /**
     * Queues every URL in items with ImageDownloadManager under "Download/" plus the given folder
     * name; progress and results are only logged through the listener.
     */
    public static void addDownloaditem(List<String> items,String file){
        ImageDownloadManager.DownloadListener listener=createDownloadListener();
        downloadManager.batchDownload(items,"Download/"+file,listener);

    }

    /**
     * Each callback posts its log line to the main handler, so callbacks from any thread are
     * logged on the main thread in arrival order.
     */
    public static ImageDownloadManager.DownloadListener createDownloadListener() {
        return new ImageDownloadManager.DownloadListener() {
            @Override
            public void onProgress(String imageUrl, int progress) {
                handler.post(() ->Log.d("mainlog","Url "+imageUrl + " onProgress: " + progress));
            }
            @Override
            public void onCompleted(String imageUrl, String filePath) {
                handler.post(() ->Log.d("mainlog","Url "+imageUrl + " 下载完成: " + filePath));
            }
            @Override
            public void onError(String imageUrl, String error) {
                handler.post(() -> Log.d("mainlog","Url "+imageUrl + " 下载失败: " + error));
            }
            @Override
            public void onPaused(String imageUrl) {
                handler.post(() ->Log.d("mainlog","Url "+imageUrl + " 暂停:"));
            }
            @Override
            public void onCancelled(String imageUrl) {
                handler.post(() -> Log.d("mainlog","Url "+imageUrl + " 取消 "));
            }
        };
    }

    /**
     * Adds a bottom margin equal to the navigation bar height so the bottom bar is not covered;
     * the cast needs the bar's parent to be a LinearLayout.
     */
    private void setnav() {
        int navigationBarHeight = NavigationBarHelper.getNavigationBarHeight(this);
        Log.d("daohlang", String.valueOf(navigationBarHeight));
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bottomNavigationView.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, navigationBarHeight);
        bottomNavigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Only the comic and home items return true and so become the selected item,
                // swapping the two panels; search, download and the extra config item open another
                // screen and return false, so the current tab stays highlighted.
                if(item.getItemId()==R.id.sou){
                    Intent intent=new Intent(main.this, search.class);
                    startActivity(intent);
                }else if(item.getItemId()==R.id.download){
                    Intent intent=new Intent(main.this, down.class);
                    startActivity(intent);
                }else if(item.getItemId()==R.id.comic){
                    LinearLayout linearLayout_home=findViewById(R.id.lhome);
                    LinearLayout linearLayout_comic=findViewById(R.id.lcomic);
                    linearLayout_home.setVisibility(View.GONE);
                    linearLayout_comic.setVisibility(View.VISIBLE);
                    return true;
                } else if(item.getItemId()==R.id.homes){
                    LinearLayout linearLayout_home=findViewById(R.id.lhome);
                    LinearLayout linearLayout_comic=findViewById(R.id.lcomic);
                    linearLayout_home.setVisibility(View.VISIBLE);
                    linearLayout_comic.setVisibility(View.GONE);
                    return true;
                }
                else if(item.getItemId()==R.id.aditem){
                    // Opens the page from the "url" key of the remote config; this item exists
                    // only after getadinfo has added it to the menu.
                    Intent intent=new Intent(main.this, webview.class).putExtra("weburl",weburl);
                    startActivity(intent);

                }
                return false;
            }
        });
        // Marks the first menu item as selected at start.
        bottomNavigationView.getMenu().getItem(0).setChecked(true);
    }


    /**
     * Sends two requests: one to qd.php whose response is closed unread, and one to app.json whose
     * keys are copied into the static config fields.
     */
    public static void getadinfo(Context context){
        handler.post(new Runnable() {
            @Override
            public void run() {
                Request request=new Request.Builder().get()
                        .url(configHost+"qd.php")
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {}
                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {response.close();}
                });
            }
        });

        handler.post(new Runnable() {
            @Override
            public void run() {
                Request request=new Request.Builder().get()
                        .url(configHost+"app.json")
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        try{
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            // These fields are written on the OkHttp thread; missing keys become
                            // an empty string or 0 through optString and optInt.
                            adtext=jsonObject.optString("adtext");
                            adcs=jsonObject.optInt("adcs");
                            adswitch=jsonObject.optString("ad");
                            adbtn=jsonObject.optString("adbtn");
                            weburl=jsonObject.optString("url");
                            // Any "aditem" value containing "ok" adds the menu item; its id
                            // R.id.aditem is what setnav's listener checks to open the web page.
                            if(jsonObject.optString("aditem").contains("ok")){
                                // Menu changes and the dialog are posted to the main handler
                                // because onResponse runs off the UI thread.
                                handler.post(()->{
                                    Log.d("mainlog","onResponse: ok");
                                    bottomNavigationView.getMenu().add(0, R.id.aditem, 0,
                                                    jsonObject.optString("aditemtext"))
                                                    .setIcon(R.mipmap.tuij);
                                });
                            }
                            // Shows the "text" message with a button that opens the "link" value
                            // in the browser.
                            if(jsonObject.optInt("ver")>Appver){
                                handler.post(()-> new MaterialDialog(context).setMessage(jsonObject.optString("text"))
                                        .setButton1("更新",v->BrowserUtils.openBrowser(context,jsonObject.optString("link")))
                                        .show());
                            }
                        }catch (JSONException e){}
                    }
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {}
                });
            }
        });
    }


    /**
     * Loads the tag bar, then the comics for the first tag, and wires up pull-to-refresh and
     * load-more. The progress dialog is dismissed once the answer or a failure arrives.
     */
    private void setTag(Context context){
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The dialog is shown inside the posted runnable, on the main thread, and each
                // outcome below dismisses it: failure, no tags, bad JSON or success.
                ProgressDialogUtil progressDialogUtil=new ProgressDialogUtil();
                progressDialogUtil.showProgress(context,"正在加载中...");
                Request request=new Request.Builder().get()
                        .url(comicSource+"?type=tags")
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        runOnUiThread(()->{
                            progressDialogUtil.dismissProgress();
                            Toasty.error(context,"请求失败！无网络或服务器未响应！",Toast.LENGTH_SHORT).show();
                        });
                    }
                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            JSONArray listArray =jsonObject.optJSONArray("list");
                            if(listArray!=null&&listArray.length()>0){
                                List<list_tag> list_tags=new ArrayList<list_tag>();
                                // tags are read from the end of the array
                                int y=listArray.length()-1;
                                for(int i=0;i<listArray.length();i++){
                                    // y walks down while i counts up, so i is the display
                                    // position: with 3 entries, i=0 reads index 2, i=1 index 1 and
                                    // i=2 index 0.
                                    JSONObject listObject = new JSONObject(listArray.optString(y));
                                    tags=tags+1;
                                    // The first tag read, the array's last element, sets the id;
                                    // later entries and later calls leave it alone once it is set.
                                    if(oneTagid==null){oneTagid=listObject.optString("tagid");}
                                    list_tags.add(new list_tag(listObject.optString("tagtitle"),listObject.optString("tagid"),i));
                                    y=y-1;
                                }
                                runOnUiThread(()->{
                                    taglists.setAdapter(new tag(context, list_tags));
                                    // Mode 2 stacks the tags vertically beside the grid; otherwise
                                    // they scroll horizontally above it.
                                    if(LayoutMod==2){
                                        taglists.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                                    }
                                    else { taglists.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));}
                                    progressDialogUtil.dismissProgress();
                                    // The first page of comics is requested only once the tags
                                    // have arrived and oneTagid has been set.
                                    setComic(context,oneTagid,false,1);
                                    // Refresh and load-more get their listeners only here, after
                                    // the tags load, so neither can request comics before a tag id
                                    // exists.
                                    smart.setOnRefreshListener(new OnRefreshListener() {
                                        @Override
                                        public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                                            page=1;
                                            setComic(context,oneTagid,false,page);
                                        }
                                    });
                                    smart.setOnLoadMoreListener(new OnLoadMoreListener() {
                                        @Override
                                        public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                                            // The page is raised before the request; setComic
                                            // lowers it again if that page fails.
                                            page=page+1;
                                            setComic(context,oneTagid,true,page);
                                        }
                                    });



                                });
                            }else{runOnUiThread(progressDialogUtil::dismissProgress);}
                        } catch (JSONException e) {runOnUiThread(progressDialogUtil::dismissProgress);}
                    }
                });
            }
        });

    }


    /**
     * Requests one page of comics: with append it adds the page to the current grid, otherwise it
     * replaces the grid with a new adapter.
     */
    public static void setComic(Context context,String tagid,boolean append,int pg){
        if(append) {
            // In append mode the current adapter and its list are kept in static fields so the
            // response handler can add to them later.
            if (comiclists.getAdapter() != null) {
                xadapter = (comic) comiclists.getAdapter();
                list_comicLists=xadapter.getComicList();
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Request request=new Request.Builder().get()
                        .url(comicSource+"?type=comiclist&tagid="+oneTagid+"&page="+pg)
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        handler.post(()->{
                            // Undoes the load-more increment: a failed request for page 3 sets
                            // page back to 2, so the next load-more asks for page 3 again.
                            if(append)page=pg-1;
                            smart.finishLoadMore();
                            // Both are finished because this path serves refresh and load-more
                            // alike.
                            smart.finishRefresh();
                            Toasty.error(context,"漫画加载失败！请点击其他分类重试！",Toast.LENGTH_SHORT,true).show();
                        });
                    }
                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            JSONArray listArray =jsonObject.optJSONArray("list");
                            // When "list" is missing or empty, the grid stays unchanged.
                            if(listArray!=null&&listArray.length()>0){
                                List<list_comic> list_comics=new ArrayList<list_comic>();
                                for(int i=0;i<listArray.length();i++){
                                    JSONObject listObject = new JSONObject(listArray.optString(i));
                                    // Comic-list entries use the "title" key for the name, where
                                    // the latest-update list uses "name".
                                    list_comics.add(new list_comic(listObject.optString("title"),listObject.optString("image")
                                            ,listObject.optString("comicid")));
                                }
                                handler.post(()->{
                                    if(append){
                                        // The new items go into the list the adapter already
                                        // holds, and notifyDataSetChanged redraws the whole grid.
                                        list_comicLists.addAll(list_comics);
                                        xadapter.notifyDataSetChanged();
                                    }
                                    else {
                                        // A fresh adapter replaces the old one, so a refresh drops
                                        // every appended page.
                                        comiclists.setAdapter(new comic(context, list_comics));
                                        comiclists.setLayoutManager(new GridLayoutManager(context, Lie));
                                    }
                                    smart.finishLoadMore();
                                    smart.finishRefresh();
                                });
                            }else{handler.post(()->{smart.finishLoadMore();smart.finishRefresh();});}
                        } catch (JSONException e) {onFailure(call,new IOException(e));}
                    }
                });
            }
        });

    }
}
