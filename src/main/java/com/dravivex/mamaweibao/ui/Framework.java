/*
 * Inflates the home layout's five bottom tab buttons and their five "new" badges into this
 * LinearLayout, and reports tab switches as property-change events. A click goes to
 * setContentType, which disables only the selected tab's button and stores the type. It then fires
 * a "contentType" ViewChangeEvent carrying the content container to the five per-tab listeners
 * registered at construction. refreshNewMessage then clears the chosen tab's stored update flag
 * and shows or hides each badge from the flags that remain. Both constructors must run initLayout
 * before initEvent and initPropertyChangeListener, which use the buttons and the
 * PropertyChangeSupport it creates.
 */
package com.dravivex.mamaweibao.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.ui.listener.TabDailyBenefitsChangeListener;
import com.dravivex.mamaweibao.ui.listener.TabInformationChangeListener;
import com.dravivex.mamaweibao.ui.listener.TabMamaQuanChangeListener;
import com.dravivex.mamaweibao.ui.listener.TabMyCenterChangeListener;
import com.dravivex.mamaweibao.ui.listener.TabTalkChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class Framework extends LinearLayout {

    /**
     * Selected tab or sub-type; it is 0 until the first setContentType call, even though tab 1
     * starts disabled.
     */
    private int contentType;

    /**
     * Tab ids are multiples of ten, and sub-types share their tab's tens digit (11-13 for tab 1,
     * 31-34 for tab 3, 41-42 for tab 4), which is how setContentType groups them.
     */
    public static final int TAB_1 = 10;

    public static final int TAB_2 = 20;

    public static final int TAB_3 = 30;

    public static final int TAB_4 = 40;

    public static final int TYPE_MAMAQUAN_QUANZI = 41;

    public static final int TYPE_MAMAQUAN_HT = 42;

    public static final int TAB_5 = 50;

    public static final int TAB_1_TYPE_1 = 11;

    public static final int TAB_1_TYPE_2 = 12;

    public static final int TAB_1_TYPE_3 = 13;

    public static final int TAB_3_TYPE_1 = 31;

    public static final int TAB_3_TYPE_2 = 32;

    public static final int TAB_3_TYPE_3 = 33;

    public static final int TAB_3_TYPE_4 = 34;

    private Button btnPopular;

    private Button btnTalk;

    private Button btnSubject;

    private Button btnExpo;

    private Button btnMyCenter;

    private ImageView newMsgPopular;

    private ImageView newMsgTalk;

    private ImageView newMsgSubject;

    private ImageView newMsgExpo;

    private ImageView newMsgMyCenter;

    /**
     * Preference keys are the tab ids as strings; each stores whether that tab has unseen content.
     */
    private final String CheckUpdateTab1 = "10";

    private final String CheckUpdateTab2 = "20";

    private final String CheckUpdateTab3 = "30";

    private final String CheckUpdateTab4 = "40";

    private final String CheckUpdateTab5 = "50";

    /**
     * One listener shared by all five buttons, dispatching on the clicked view's id.
     */
    OnClickListener btnListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tab_1:
                    setContentType(TAB_1);
                    refreshNewMessage(TAB_1);
                    break;
                case R.id.tab_2:
                    setContentType(TAB_2);
                    refreshNewMessage(TAB_2);
                    break;
                case R.id.tab_3:
                    setContentType(TAB_3);
                    refreshNewMessage(TAB_3);
                    break;
                case R.id.tab_4:
                    // Listeners receive 42 for this tab, while the badge refresh is passed TAB_4,
                    // because refreshNewMessage clears key "40" only for exactly TAB_4.
                    setContentType(TYPE_MAMAQUAN_HT);
                    refreshNewMessage(TAB_4);
                    break;
                case R.id.tab_5:
                    setContentType(TAB_5);
                    refreshNewMessage(TAB_5);
                    break;

                default:
                    break;
            }
        }
    };

    private Resources res;

    protected PropertyChangeSupport propertyChangeSupport;

    /**
     * Constructor used when the view is inflated from XML.
     */
    public Framework(Context context, AttributeSet attrs) {
        super(context, attrs);
        res = getResources();
        // Must run before initEvent, which dereferences the buttons found here.
        initLayout();
        initEvent();
        initPropertyChangeListener(context);
    }

    public Framework(Context context) {
        super(context);

        res = getResources();
        initLayout();
        initEvent();
        initPropertyChangeListener(context);
    }

    private void initLayout() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the inflated children become children of this layout, so the
        // findViewById calls below search them.
        inflater.inflate(R.layout.home, this, true);

        // Created before any listener can be added, since addPropertyChangeListener dereferences
        // it.
        propertyChangeSupport = new PropertyChangeSupport(this);

        btnPopular = (Button) findViewById(R.id.tab_1);
        btnTalk = (Button) findViewById(R.id.tab_2);
        btnSubject = (Button) findViewById(R.id.tab_3);
        btnExpo = (Button) findViewById(R.id.tab_4);
        btnMyCenter = (Button) findViewById(R.id.tab_5);

        newMsgPopular = (ImageView) findViewById(R.id.tab_1_new_msg);
        newMsgTalk = (ImageView) findViewById(R.id.tab_2_new_msg);
        newMsgSubject = (ImageView) findViewById(R.id.tab_3_new_msg);
        newMsgExpo = (ImageView) findViewById(R.id.tab_4_new_msg);
        newMsgMyCenter = (ImageView) findViewById(R.id.tab_5_new_msg);
    }

    private void initEvent() {
        // Tab 1 starts as the selected tab, but no event is fired for it.
        btnPopular.setEnabled(false);

        btnPopular.setOnClickListener(btnListener);
        btnTalk.setOnClickListener(btnListener);
        btnSubject.setOnClickListener(btnListener);
        btnExpo.setOnClickListener(btnListener);
        btnMyCenter.setOnClickListener(btnListener);

    }

    /**
     * Package-private, so code in this package can also switch tabs programmatically, for example
     * to a sub-type such as TAB_3_TYPE_2.
     */
    void setContentType(int newContentType) {
        int oldContentType = contentType;

        // Re-selecting the current type reports 0 as the old type
        if (newContentType == contentType) {
            // PropertyChangeSupport drops events whose old and new values are equal and non-null,
            // so reselecting type 20 reports old 0 and new 20 and the event still fires.
            oldContentType = 0;
        }
        // Every button is re-enabled first so that exactly one ends disabled after the switch; an
        // unknown type leaves all five enabled.
        btnPopular.setEnabled(true);
        btnTalk.setEnabled(true);
        btnSubject.setEnabled(true);
        btnExpo.setEnabled(true);
        btnMyCenter.setEnabled(true);

        switch (newContentType) {
            case TAB_1:
            case TAB_1_TYPE_1:
            case TAB_1_TYPE_2:
            case TAB_1_TYPE_3:
                btnPopular.setEnabled(false);
                break;
            case TAB_2:
                btnTalk.setEnabled(false);
                break;
            case TAB_3:
            case TAB_3_TYPE_1:
            case TAB_3_TYPE_2:
            case TAB_3_TYPE_3:
            case TAB_3_TYPE_4:
                btnSubject.setEnabled(false);
                break;
            case TAB_4:
            case TYPE_MAMAQUAN_QUANZI:
            case TYPE_MAMAQUAN_HT:
                btnExpo.setEnabled(false);
                break;
            case TAB_5:
                btnMyCenter.setEnabled(false);
                break;
            default:
                break;
        }

        // Stored before firing so listeners that call getContentType see the new value.
        contentType = newContentType;

        // The content container travels with the event so listeners can swap what it shows.
        View oldView = findViewById(R.id.home_ll_container);

        PropertyChangeEvent evt = new ViewChangeEvent(Framework.this, "contentType",
                oldContentType, newContentType, oldView);

        propertyChangeSupport.firePropertyChange(evt);
    }

    /**
     * Registers one listener per tab, each built from the same context; every one of them receives
     * every contentType event.
     */
    public void initPropertyChangeListener(Context context) {
        PropertyChangeListener resultChangeListener = new TabInformationChangeListener(context);

        PropertyChangeListener tabTalkChangeListener = new TabTalkChangeListener(context);
        PropertyChangeListener tabDailyBenefitsChangeListener = new TabDailyBenefitsChangeListener(
                context);
        PropertyChangeListener tabMamaQuanChangeListener = new TabMamaQuanChangeListener(context);
        PropertyChangeListener tabMyCenterChangeListener = new TabMyCenterChangeListener(context);

        addPropertyChangeListener(resultChangeListener);

        addPropertyChangeListener(tabTalkChangeListener);
        addPropertyChangeListener(tabDailyBenefitsChangeListener);
        addPropertyChangeListener(tabMamaQuanChangeListener);
        addPropertyChangeListener(tabMyCenterChangeListener);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        this.propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        this.propertyChangeSupport.removePropertyChangeListener(listener);
    }

    public int getContentType() {
        return contentType;
    }

    /**
     * 刷新new信息
     *
     * @param contentType
     */
    public void refreshNewMessage(int contentType) {

        // Flags missing from the store read as false, so a badge is hidden until something sets
        // its key.
        final SharedPreferences prefCheck = WeibaoApplication.mCheckUpdatePref;

        boolean uppopular = prefCheck.getBoolean(CheckUpdateTab1, false);
        boolean upinterest = prefCheck.getBoolean(CheckUpdateTab2, false);
        boolean upnews = prefCheck.getBoolean(CheckUpdateTab3, false);
        boolean upsubscribe = prefCheck.getBoolean(CheckUpdateTab4, false);
        boolean upsettings = prefCheck.getBoolean(CheckUpdateTab5, false);

        switch (contentType) {

            case TAB_1:
            case TAB_1_TYPE_1:
            case TAB_1_TYPE_2:
            case TAB_1_TYPE_3:

                // The flag is cleared both in storage (commit writes synchronously) and locally,
                // so this tab's badge hides in this same pass; only tab 1's sub-types share this
                // branch, while tab 3 and tab 4 sub-types hit default and clear nothing.
                prefCheck.edit().putBoolean(CheckUpdateTab1, false).commit();
                uppopular = false;

                break;
            case TAB_2:

                prefCheck.edit().putBoolean(CheckUpdateTab2, false).commit();
                upinterest = false;

                break;
            case TAB_3:
                prefCheck.edit().putBoolean(CheckUpdateTab3, false).commit();
                upnews = false;

                break;
            case TAB_4:

                prefCheck.edit().putBoolean(CheckUpdateTab4, false).commit();
                upsubscribe = false;

                break;
            case TAB_5:

                prefCheck.edit().putBoolean(CheckUpdateTab5, false).commit();
                upsettings = false;

                break;
            default:
                break;
        }

        if (uppopular) {
            newMsgPopular.setVisibility(View.VISIBLE);

        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so the tab bar does not shift
            // when badges toggle.
            newMsgPopular.setVisibility(View.INVISIBLE);

        }

        if (upinterest) {
            newMsgTalk.setVisibility(View.VISIBLE);

        } else {
            newMsgTalk.setVisibility(View.INVISIBLE);

        }

        if (upnews) {
            newMsgSubject.setVisibility(View.VISIBLE);

        } else {
            newMsgSubject.setVisibility(View.INVISIBLE);

        }

        if (upsubscribe) {
            newMsgExpo.setVisibility(View.VISIBLE);

        } else {
            newMsgExpo.setVisibility(View.INVISIBLE);

        }

        if (upsettings) {
            newMsgMyCenter.setVisibility(View.VISIBLE);
        } else {
            newMsgMyCenter.setVisibility(View.INVISIBLE);
        }

        // Asks the view to update its drawable state after the badge changes.
        this.refreshDrawableState();

    }

    /**
     * Lets callers redraw the tab bar's drawable state without touching the badges.
     */
    public void refreshBottomUI() {
        this.refreshDrawableState();
    }

}
