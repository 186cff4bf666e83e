// Stand-in for the UC channel SDK (its base layer is not in the sources and no registry serves
// it): a parsed uclink (uclink://host/<appKey><biz>?action=..&src_pkg=..&show_back=..&url=..), as
// UCLinkParser fills it in.
package com.uc.channelsdk.activation.export;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class UCLink {

    private Uri mOriginUri;
    private String mBiz;
    private Action mAction;
    private String mSrcChannel;
    private String mSrcBid;
    private String mSrcScene;
    private String mSrcPackageName;
    private boolean mShowBack;
    private boolean mShowLogo;
    private boolean mShowGuide;
    private boolean mShowMainWindow;
    private String mBackPage;
    private String mBackDescription;
    /** 0: opened by the link itself, 1: handed back by the activation server. */
    private int mLinkSource;

    public Uri getOriginUri() {
        return mOriginUri;
    }

    public void setOriginUri(Uri originUri) {
        mOriginUri = originUri;
    }

    public void setBiz(String biz) {
        mBiz = biz;
    }

    public Action getAction() {
        return mAction;
    }

    public void setAction(Action action) {
        mAction = action;
    }

    public String getSrcChannel() {
        return mSrcChannel;
    }

    public void setSrcChannel(String srcChannel) {
        mSrcChannel = srcChannel;
    }

    public String getSrcBid() {
        return mSrcBid;
    }

    public void setSrcBid(String srcBid) {
        mSrcBid = srcBid;
    }

    public String getSrcScene() {
        return mSrcScene;
    }

    public void setSrcScene(String srcScene) {
        mSrcScene = srcScene;
    }

    public String getSrcPackageName() {
        return mSrcPackageName;
    }

    public void setSrcPackageName(String srcPackageName) {
        mSrcPackageName = srcPackageName;
    }

    public boolean isShowBack() {
        return mShowBack;
    }

    public void setShowBack(boolean showBack) {
        mShowBack = showBack;
    }

    public void setShowLogo(boolean showLogo) {
        mShowLogo = showLogo;
    }

    public void setShowGuide(boolean showGuide) {
        mShowGuide = showGuide;
    }

    public void setShowMainWindow(boolean showMainWindow) {
        mShowMainWindow = showMainWindow;
    }

    public String getBackPage() {
        return mBackPage;
    }

    public void setBackPage(String backPage) {
        mBackPage = backPage;
    }

    public String getBackDescription() {
        return mBackDescription;
    }

    public void setBackDescription(String backDescription) {
        mBackDescription = backDescription;
    }

    public void setLinkSource(int linkSource) {
        mLinkSource = linkSource;
    }

    @Override
    public String toString() {
        return "UCLink{uri=" + mOriginUri + ", biz=" + mBiz + ", action=" + mAction + ", src_pkg=" + mSrcPackageName
                + ", src_ch=" + mSrcChannel + ", show_back=" + mShowBack + ", show_logo=" + mShowLogo
                + ", show_guide=" + mShowGuide + ", show_main=" + mShowMainWindow + ", source=" + mLinkSource + "}";
    }

    /**
     * What the link asks the app to do: a name (the "action" parameter) and the parameters the
     * SDK does not read itself (e.g. "url").
     */
    public static class Action {
        private String mActionName;
        private final Map<String, String> mParameters = new HashMap<>();

        public String getActionName() {
            return mActionName;
        }

        public void setActionName(String actionName) {
            mActionName = actionName;
        }

        public void setParameter(String name, String value) {
            mParameters.put(name, value);
        }

        public String getParameterValue(String name) {
            return mParameters.get(name);
        }

        @Override
        public String toString() {
            return mActionName + mParameters;
        }
    }
}
