/*
 * Drives the home screen: a search entry, a banner carousel and fixed slots for emotion packs,
 * hand-drawn items and customizations, each opening its list or detail activity when tapped.
 * initView binds the views, keeps the scroll view hidden behind the hint layer and starts one
 * GetHomeDataTask. Its listener lowers taskCount, then either fills the slots through loadSuccess
 * or shows a toast, and then asks TalviTiaClient for version info, which is relayed as a local
 * broadcast. While a load is in flight taskCount is 1, so refresh ignores further calls. The
 * network receiver, registered between onResume and onPause, calls refresh when connectivity comes
 * back.
 */
package com.talvitia.ycy.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvitia.TalviTiaClient;
import com.talvitia.VersionInfo;
import com.talvitia.mmx.R;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.activity.BrowserActivity;
import com.talvitia.ycy.activity.CustomizationDetailActivity;
import com.talvitia.ycy.activity.CustomizationListActivity;
import com.talvitia.ycy.activity.EmotionDetailActivity;
import com.talvitia.ycy.activity.EmotionListActivity;
import com.talvitia.ycy.activity.GameActivity;
import com.talvitia.ycy.activity.HanddrawnDetailActivity;
import com.talvitia.ycy.activity.HanddrawnListActivity;
import com.talvitia.ycy.activity.SearchActivity;
import com.talvitia.ycy.controls.BannerView;
import com.talvitia.ycy.controls.CustomizationItemView;
import com.talvitia.ycy.controls.EmotionItemView;
import com.talvitia.ycy.controls.HanddrawnItemView;
import com.talvitia.ycy.controls.HintLayerView;
import com.talvitia.ycy.domain.Banner;
import com.talvitia.ycy.domain.Customization;
import com.talvitia.ycy.domain.EmotionPack;
import com.talvitia.ycy.domain.Handdrawn;
import com.talvitia.ycy.tasks.GetHomeDataTask;
import com.talvitia.ycy.tasks.GetWelcomeImagesTask;
import com.talvitia.ycy.tasks.TaskListener;
import com.talvitia.ycy.vo.HomeDataVO;

import java.util.ArrayList;

public class HomeFragment extends BaseFragment{

    /**
     * Covers the content until the first successful load; loadSuccess hides it and reveals
     * scrollView.
     */
    private HintLayerView hintLayer;
    private ScrollView scrollView;
    private BannerView bannerView;

    /**
     * Slot arrays matching the layout: six hot emotions, three in the second emotion section, four
     * hand-drawn and six customization views. loadSuccess fills slot i from list entry i, so each
     * list from HomeDataVO must be no longer than its array.
     */
    private EmotionItemView[] emotionItems;
    private EmotionItemView[] emotionItems2;
    private HanddrawnItemView[] handdrawnItems;
    private CustomizationItemView[] customItems;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_home;
    }

    @Override
    protected void initView(View view) {

        View searchLayout = view.findViewById(R.id.searchLayout);
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intn = new Intent();
                intn.setClass(getActivity(), SearchActivity.class);
                startActivity(intn);
            }
        });

        hintLayer = (HintLayerView)view.findViewById(R.id.hintLayer);
        scrollView = (ScrollView)view.findViewById(R.id.scrollView);
        // Stays hidden until loadSuccess runs, so a failed first load leaves only the hint layer
        // on screen.
        scrollView.setVisibility(View.GONE);

        bannerView = (BannerView)view.findViewById(R.id.bannerView);

        //友情写真
        emotionItems2 = new EmotionItemView[3];
        emotionItems2[0] = (EmotionItemView)view.findViewById(R.id.emotionItem11);
        emotionItems2[1] = (EmotionItemView)view.findViewById(R.id.emotionItem12);
        emotionItems2[2] = (EmotionItemView)view.findViewById(R.id.emotionItem13);

        //热门表情
        emotionItems = new EmotionItemView[6];
        emotionItems[0] = (EmotionItemView)view.findViewById(R.id.emotionItem01);
        emotionItems[1] = (EmotionItemView)view.findViewById(R.id.emotionItem02);
        emotionItems[2] = (EmotionItemView)view.findViewById(R.id.emotionItem03);
        emotionItems[3] = (EmotionItemView)view.findViewById(R.id.emotionItem04);
        emotionItems[4] = (EmotionItemView)view.findViewById(R.id.emotionItem05);
        emotionItems[5] = (EmotionItemView)view.findViewById(R.id.emotionItem06);

        TextView emotionMoreText = (TextView)view.findViewById(R.id.emotionMoreText);
        emotionMoreText.setOnClickListener(emotionMoreClickListener);
        ImageView emotionMoreImage = (ImageView)view.findViewById(R.id.emotionMoreImage);
        emotionMoreImage.setOnClickListener(emotionMoreClickListener);

        //热门手绘
        handdrawnItems = new HanddrawnItemView[4];
        handdrawnItems[0] = (HanddrawnItemView)view.findViewById(R.id.handdrawnItem1);
        handdrawnItems[1] = (HanddrawnItemView)view.findViewById(R.id.handdrawnItem2);
        handdrawnItems[2] = (HanddrawnItemView)view.findViewById(R.id.handdrawnItem3);
        handdrawnItems[3] = (HanddrawnItemView)view.findViewById(R.id.handdrawnItem4);

        TextView handdrawnMoreText = (TextView)view.findViewById(R.id.handdrawnMoreText);
        handdrawnMoreText.setOnClickListener(handdrawnMoreClickListener);
        ImageView handdrawnMoreImage = (ImageView)view.findViewById(R.id.handdrawnMoreImage);
        handdrawnMoreImage.setOnClickListener(handdrawnMoreClickListener);

        //热门定制
        customItems = new CustomizationItemView[6];
        customItems[0] = (CustomizationItemView)view.findViewById(R.id.customItem1);
        customItems[1] = (CustomizationItemView)view.findViewById(R.id.customItem2);
        customItems[2] = (CustomizationItemView)view.findViewById(R.id.customItem3);
        customItems[3] = (CustomizationItemView)view.findViewById(R.id.customItem4);
        customItems[4] = (CustomizationItemView)view.findViewById(R.id.customItem5);
        customItems[5] = (CustomizationItemView)view.findViewById(R.id.customItem6);

        TextView customMoreText = (TextView)view.findViewById(R.id.customMoreText);
        customMoreText.setOnClickListener(customMoreClickListener);
        ImageView customMoreImage = (ImageView)view.findViewById(R.id.customMoreImage);
        customMoreImage.setOnClickListener(customMoreClickListener);

        //初始化网络状态，有可能没网络
        networkIsOk = Global.getInstance().networkIsOK();

        // Marks the initial load as in flight, so a refresh before it completes returns without
        // starting a second task.
        taskCount = 1;
        GetHomeDataTask task = new GetHomeDataTask();
        task.setTaskListener(getHomeDataListener);
        task.execute();

        //同时获取欢迎画面
        GetWelcomeImagesTask welcomeTask = new GetWelcomeImagesTask();
        // Started without a listener; this fragment does nothing with its result.
        welcomeTask.execute();
    }

    /**
     * Last known connectivity, written in initView and by the receiver below.
     */
    private boolean networkIsOk;
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Reloads only on a transition from no network to network; networkIsOk is set true
            // afterwards so later broadcasts do nothing here. Any other broadcast sets it to the
            // network's state, so a second outage followed by recovery reloads again.
            if( !networkIsOk && Global.getInstance().networkIsOK()){
                //恢复后自动更新
                Toast.makeText(getActivity(),"发现可用网络，努力加载中...",Toast.LENGTH_SHORT).show();
                refresh();
                networkIsOk = true;
            }
            else
                networkIsOk = Global.getInstance().networkIsOK();
        }
    };

    @Override
    public void onDestroyView() {
        // Calls destroy on each hot-emotion slot before the superclass handles view teardown.
        for(int i=0;i<emotionItems.length;i++)
            emotionItems[i].destroy();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on the activity rather than through LocalBroadcastManager, so it hears
        // broadcasts sent system-wide with this action. Broadcasts sent while the fragment is
        // paused are not seen, and networkIsOk keeps its old value until the next one arrives.
        IntentFilter intentFilter = new IntentFilter("com.talvitia.ycy.broadcast.networkChanged");
        getActivity().registerReceiver(networkStateReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        // Balances the registration in onResume. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay paired.
        getActivity().unregisterReceiver(networkStateReceiver);
        super.onPause();
    }

    /**
     * Count of home-data loads in flight: set to 1 when a task starts and decremented when its
     * listener completes.
     */
    private int taskCount;
    @Override
    public void refresh(){
        if( taskCount != 0)
            return;

        scrollView.scrollTo(0,0);

        taskCount = 1;
        GetHomeDataTask task = new GetHomeDataTask();
        task.setTaskListener(getHomeDataListener);
        task.execute();
    }

    /**
     * Wraps each Banner in a BannerItem tagged with the Banner itself, so the click handler can
     * read its target and data. Sizes the carousel to the window width, fills the section slots
     * and then swaps the hint layer for the scroll view.
     */
    private void loadSuccess(DataResult result){

        HomeDataVO vo = (HomeDataVO) result.data;

        ArrayList<BannerView.BannerItem> itemList = new ArrayList<>();
        for(Banner b:vo.getBanners())
        {
            itemList.add(new BannerView.BannerItem(b.getId(),b));
        }

        bannerView.setBannerItems(itemList, Global.getInstance().getWindowWidth());
        // Replaced on every successful load. Targets are matched by exact string; an unrecognised
        // or null target does nothing. For detail screens getData is passed as an id extra, while
        // for "url" it is passed as the address to open.
        bannerView.setOnItemClickListener(new BannerView.OnItemClickListener() {
            @Override
            public void OnItemClick(BannerView.BannerItem item, int position) {
                Banner ban = (Banner)item.getTag();

                if ("emotion".equals(ban.getTarget()))
                {
                    Intent intn = new Intent();
                    intn.setClass(getActivity(), EmotionDetailActivity.class);
                    intn.putExtra("emotionid", ban.getData());
                    startActivity(intn);
                }
                else if("handdrawn".equals(ban.getTarget()))
                {
                    Intent intn = new Intent();
                    intn.setClass(getActivity(), HanddrawnDetailActivity.class);
                    intn.putExtra("handdrawnid", ban.getData());
                    startActivity(intn);
                }
                else if("customization".equals(ban.getTarget()))
                {
                    Intent intn = new Intent();
                    intn.setClass(getActivity(), CustomizationDetailActivity.class);
                    intn.putExtra("customizationid",ban.getData());
                    startActivity(intn);
                }
                else if("game".equals(ban.getTarget()))
                {
                    Intent intn = new Intent();
                    intn.setClass(getActivity(),GameActivity.class);
                    startActivity(intn);
                }
                else if("url".equals(ban.getTarget()))
                {
                    Intent intn = new Intent();
                    intn.setClass(getActivity(),BrowserActivity.class);
                    intn.putExtra("url",ban.getData());
                    startActivity(intn);
                }
            }
        });

        // Slot i gets list entry i. With a shorter list, later slots keep their earlier content
        // and listener, and on the first load they stay unfilled.
        for(int i=0;i<vo.getEmotions().size();i++){
            emotionItems[i].setEmotion(vo.getEmotions().get(i));
            emotionItems[i].setOnClickListener(emotionItemClickListener);
        }

        for(int i=0;i<vo.getEmotions2().size();i++){
            emotionItems2[i].setEmotion(vo.getEmotions2().get(i));
            emotionItems2[i].setOnClickListener(emotionItemClickListener);
        }

        for(int i=0;i<vo.getHanddrawns().size();i++){
            handdrawnItems[i].setHanddrawn(vo.getHanddrawns().get(i));
            handdrawnItems[i].setOnClickListener(handdrawnItemClickListener);
        }

        for(int i=0;i<vo.getCustoms().size();i++){
            customItems[i].setCustomization(vo.getCustoms().get(i));
            customItems[i].setOnClickListener(customItemClickListener);
        }

        scrollView.setVisibility(View.VISIBLE);
        hintLayer.setVisibility(View.GONE);
    }

    //更多表情
    private View.OnClickListener emotionMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intn = new Intent();
            intn.setClass(getActivity(),EmotionListActivity.class);
            startActivity(intn);
        }
    };

    //更多手绘
    private View.OnClickListener handdrawnMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intn = new Intent();
            intn.setClass(getActivity(),HanddrawnListActivity.class);
            startActivity(intn);
        }
    };

    //更多定制
    private View.OnClickListener customMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intn = new Intent();
            intn.setClass(getActivity(), CustomizationListActivity.class);
            startActivity(intn);
        }
    };

    /**
     * Handles each GetHomeDataTask result on completion. As long as the fragment is still
     * attached, it starts a version check after every load, successful or not, so each refresh
     * brings another check.
     */
    private TaskListener getHomeDataListener = new TaskListener() {
        @Override
        public void onComplete(DataResult result) {

            // Decremented before any early return so every completion lets refresh start a new
            // load.
            taskCount--;
            // The user left the tab: its new view loads again.
            if( getActivity() == null)
                return;

            // A nonzero state means the request itself failed, and the message reflects the last
            // known connectivity, not the real cause. State 0 with a nonzero getErrCode is an
            // error reported by the server, whose own message is shown.
            if( result.state != 0){
                String errMsg;
                if( networkIsOk )
                    errMsg = "访问异常，请重试";
                else
                    errMsg = "断网了，请检查网络或刷新。";
                Toast.makeText(getActivity(),errMsg,Toast.LENGTH_SHORT).show();
            }
            else{
                if( result.getErrCode() == 0)
                    loadSuccess(result);
                else
                    Toast.makeText(getActivity(),result.getErrMsg(),Toast.LENGTH_SHORT).show();
            }

            //版本数据
            TalviTiaClient.getInstance().checkVersion(versionListener);
        }
    };

    //版本检测数据
    private TalviTiaClient.OnVersionListener versionListener = new TalviTiaClient.OnVersionListener() {
        @Override
        public void onNewVersion(VersionInfo info) {
            // Drops the result once the fragment is detached, since LocalBroadcastManager needs
            // the activity as its context.
            if( getActivity() == null)
                return;
            // The version info is forwarded as a broadcast rather than handled here; the receiver
            // of "com.talvitia.ycy.broadcast.newVersion" decides how it is shown.
            Intent intn = new Intent();
            intn.putExtra("versioninfo",info);
            intn.setAction("com.talvitia.ycy.broadcast.newVersion");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intn);
        }
    };

    /**
     * Shared by all nine emotion slots in both sections. The whole EmotionPack held by the clicked
     * view is passed as the "pack" extra, unlike banner clicks, which pass only "emotionid".
     */
    private View.OnClickListener emotionItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            EmotionPack pack = ((EmotionItemView)v).getEmotion();

            Intent intn = new Intent();
            intn.setClass(getActivity(), EmotionDetailActivity.class);
            intn.putExtra("pack",pack);
            startActivity(intn);
        }
    };

    /**
     * The clicked view supplies the whole Handdrawn object, passed as "handdrawn" instead of the
     * "handdrawnid" used by banner clicks.
     */
    private View.OnClickListener handdrawnItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Handdrawn handdrawn = ((HanddrawnItemView)v).getHanddrawn();

            Intent intn = new Intent();
            intn.setClass(getActivity(), HanddrawnDetailActivity.class);
            intn.putExtra("handdrawn", handdrawn);
            startActivity(intn);
        }
    };

    /**
     * Passes the clicked view's Customization object whole as "customization", where banner clicks
     * send only "customizationid".
     */
    private View.OnClickListener customItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Customization customization = ((CustomizationItemView)v).getCustomization();

            Intent intn = new Intent();
            intn.setClass(getActivity(), CustomizationDetailActivity.class);
            intn.putExtra("customization", customization);
            startActivity(intn);
        }
    };
}
