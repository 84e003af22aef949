/*
 * Shows the bus timetable for one route, chosen by the title passed in the fragment arguments. The
 * user can reverse the travel direction with a radio group and choose a day type with up to four
 * buttons. onCreateView inflates the layout and calls setViewCondition with direction true and day
 * flag 0. setViewCondition looks up the views, queries the ContentResolver for the matching
 * ContractBusTime table, binds a triple- or quad-column adapter, and registers fresh listeners, so
 * each later tap calls it again with one argument changed. controlEmpty decides which of four
 * sibling panels is visible: the timetable list, a text message, or one of two notice panels whose
 * buttons open a fixed document in a Custom Tab.
 */
package jp.braretix.android.kpku.bustime.content;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.databases.SQLiteProviderBusTime.ContractBusTime;
import jp.braretix.android.kpku.util.UtilityClass;

/**
 * Holds no timetable state of its own beyond view references. The current direction and day flag
 * live only in the arguments of the latest setViewCondition call and in the listeners that call
 * captured, so a view rebuilt by onCreateView starts again at direction true, weekday.
 */
public class BusTimeContentFragment extends Fragment {

    private static final String TAG = "BusTimeContentFragment";

    public BusTimeContentFragment() {
        // Required empty public constructor
    }

    /**
     * Assigned in onCreateView only after setViewCondition has run. setViewCondition and
     * controlEmpty call getActivity() and getContext() themselves, so they do not depend on these
     * two fields being set first.
     */
    Context mContext;
    Activity mActivity;

    /**
     * The four panels that controlEmpty shows or hides, plus the message view. setViewCondition
     * fills them on every call before it calls controlEmpty. If controlEmpty ran before the first
     * setViewCondition, these fields would still be null.
     */
    FrameLayout emptyLayout;
    LinearLayout keihanServiceCalendarLayout;
    LinearLayout schoolServiceInfoLayout;
    LinearLayout mainLayout;
    TextView emptyTextView;

    /**
     * Sets no arguments on the new fragment. onCreateView reads getArguments() and its "but"
     * entry, so the caller must attach a Bundle with that key before the fragment is shown.
     */
    public static BusTimeContentFragment newInstance() {
        BusTimeContentFragment fragment = new BusTimeContentFragment();
        return fragment;
    }



    /**
     * Builds the whole screen in one pass. It reads the route title, shows it in the action bar,
     * inflates fragment_bus_content and hands the root view to setViewCondition, which does all
     * view lookups and data binding. The same root view is captured by every listener that
     * setViewCondition registers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        Bundle bundle = getArguments();
        // The string under "but" does two jobs: it is the visible title, and setViewCondition
        // compares it with several string resources to pick a route. A title that matches none of
        // them leaves the inflated layout as it is, with no adapter and no listeners.
        String title = bundle.getString("but");
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(title);
        View view = inflater.inflate(R.layout.fragment_bus_content, container, false);
        // Initial state: direction true, which selects the route in the order its title names, and
        // day flag 0, which selects weekday data in every branch that has a weekday table.
        setViewCondition(title, true, 0, view);

        // Both fields hold the same host activity object.
        mContext = getActivity();
        mActivity = getActivity();

        return view;
    }

    // mode: 0 = timetable, 1 = empty text, 2 = Keihan service calendar, 3 = school bus service info
    void controlEmpty(int mode, String text) {

        // The panel text is shared by all modes. Short notices such as the two-character 運休
        // (service suspended, length 2) are enlarged to size 36. The longer notice used for the
        // bu_s_to_cs route is well over 5 characters, so it keeps the layout's size.
        if (text.length() < 5) {
            emptyTextView.setTextSize(36);
        }

        emptyTextView.setText(text);
        // Linkify scans the text just set and turns web addresses and other recognised patterns
        // into tappable links. The longer suspension notice contains a web address, so it becomes
        // clickable.
        Linkify.addLinks(emptyTextView, Linkify.ALL);

        // Exactly one of the four panels ends up VISIBLE for modes 0 to 3. Any other mode falls to
        // default and leaves visibility unchanged, even though the text was already replaced
        // above.
        switch (mode) {
            case 0:
                // Mode 0 shows the timetable list. The message text above is still set, but its
                // panel is hidden.
                mainLayout.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
                keihanServiceCalendarLayout.setVisibility(View.GONE);
                schoolServiceInfoLayout.setVisibility(View.GONE);
                break;
            case 1:
                // Mode 1 shows only the message panel. No call in this file passes 1.
                mainLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                keihanServiceCalendarLayout.setVisibility(View.GONE);
                schoolServiceInfoLayout.setVisibility(View.GONE);
                break;
            case 2:
                mainLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
                keihanServiceCalendarLayout.setVisibility(View.VISIBLE);
                schoolServiceInfoLayout.setVisibility(View.GONE);

                // The listener is set again on each mode-2 call. setOnClickListener replaces the
                // previous listener, so repeated calls leave one handler, not a stack of them.
                Button keihanServiceCalendarButton = keihanServiceCalendarLayout.findViewById(R.id.service_calendar_button);
                keihanServiceCalendarButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Opens the document in a Custom Tab with the page title shown and the
                        // toolbar tinted with ku_base_gray. getContext() is read at click time, so
                        // the fragment must still be attached when the button is tapped.
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        builder.setShowTitle(true);
                        // 色の変更
                        builder.setToolbarColor(ContextCompat.getColor(getContext(),R.color.ku_base_gray));
                        CustomTabsIntent customTabsIntent = builder.build();
                        // When UtilityClass.customTabsPackageName reports a package name, the
                        // intent is pinned to that package. Otherwise the package is left unset
                        // and Android resolves the view intent to whichever handler it chooses.
                        // The helper is called twice, once to test and once to use.
                        if (!UtilityClass.customTabsPackageName(getContext()).equals("")) {
                            customTabsIntent.intent.setPackage(UtilityClass.customTabsPackageName(getContext()));
                        }

                        // Loads a fixed address through a document viewer. Nothing in this
                        // fragment varies the address.
                        customTabsIntent.launchUrl(getContext(), Uri.parse("http://drive.google.com/viewerng/viewer?url=https://www.ryukoku.ac.jp/about/campus_traffic/traffic/bus/data/keihan_20190320.pdf"));
                    }
                });

                break;
            case 3:
                mainLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
                keihanServiceCalendarLayout.setVisibility(View.GONE);
                schoolServiceInfoLayout.setVisibility(View.VISIBLE);

                // Mode 3 works like mode 2 but uses the panel whose button is
                // service_info_button_2 and opens a different fixed document.
                Button schoolServiceInfoButton = schoolServiceInfoLayout.findViewById(R.id.service_info_button_2);
                schoolServiceInfoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        builder.setShowTitle(true);
                        // 色の変更
                        builder.setToolbarColor(ContextCompat.getColor(getContext(),R.color.ku_base_gray));

                        CustomTabsIntent customTabsIntent = builder.build();
                        if (!UtilityClass.customTabsPackageName(getContext()).equals("")) {
                            customTabsIntent.intent.setPackage(UtilityClass.customTabsPackageName(getContext()));
                        }

                        // The document path is percent-encoded inside the viewer address and is
                        // passed to Uri.parse as it is.
                        customTabsIntent.launchUrl(getContext(), Uri.parse("https://drive.google.com/viewerng/viewer?url=https://files.example/download/DOWNLOAD_TOKEN/2019%E5%B9%B4%E5%BA%A6%E7%AC%AC2%E5%AD%A6%E6%9C%9F%E5%AE%9A%E6%9C%9F%E8%A9%A6%E9%A8%93%E3%83%BB%E6%98%A5%E5%AD%A3%E4%BC%91%E6%A5%AD%E6%9C%9F%E9%96%93%E3%81%AE%E3%82%B9%E3%82%AF%E3%83%BC%E3%83%AB%E3%83%90%E3%82%B9%E9%81%8B%E8%A1%8C%E3%81%AB%E3%81%A4%E3%81%84%E3%81%A6.pdf"));
                    }
                });

                break;
            default:
                break;
        }

    }

    /**
     * Rebuilds the whole screen for one combination of route title, direction and day flag. It
     * does this in five steps: look up the views, register the direction listener, pick and bind a
     * table (or a notice panel) for the title, then configure the day buttons and header rows. The
     * method calls itself from every listener it installs, each time with one changed argument, so
     * the handlers always reflect the newest state. Example: on bu_f_to_s, checking
     * direction_fukuro and then tapping 土曜日 leads to setViewCondition(title, false, 1, view),
     * which binds SCHOOL_SETtoFUK_SATURDAY.
     */
    private void setViewCondition(String title, boolean direction, Integer dayflag, View view) {
        Button button1;
        Button button2;
        Button button3;
        Button button4;
        ListView busListView;

        LinearLayout topLinear1;
        LinearLayout topLinear2;
        LinearLayout topLinear3;
        LinearLayout topLinear4;

        // These lookups refresh the fields that controlEmpty reads. They must stay ahead of the
        // first controlEmpty call below, or that call would see null fields on the first pass.
        mainLayout = view.findViewById(R.id.main);
        emptyLayout = view.findViewById(R.id.empty);
        keihanServiceCalendarLayout = view.findViewById(R.id.service_calendar);
        schoolServiceInfoLayout = view.findViewById(R.id.service_info);

        emptyTextView = view.findViewById(R.id.empty_text);

        // The same ListView receives a new adapter on every table-showing call; it is not cleared
        // in branches that show a notice panel instead.
        busListView = (ListView) view.findViewById(R.id.bus_list);

        // Presumably rows for the list's column layout: below, branches that bind the quad-column
        // adapter show all four, and branches that bind the triple-column adapter hide the fourth.
        topLinear1 = (LinearLayout) view.findViewById(R.id.top_linear1);
        topLinear2 = (LinearLayout) view.findViewById(R.id.top_linear2);
        topLinear3 = (LinearLayout) view.findViewById(R.id.top_linear3);
        topLinear4 = (LinearLayout) view.findViewById(R.id.top_linear4);

        // Up to four day-type buttons. Each branch sets the count it needs to VISIBLE, sets their
        // labels and gives each visible button a listener that passes its own day flag.
        button1 = (Button) view.findViewById(R.id.switchbutton1);
        button2 = (Button) view.findViewById(R.id.switchbutton2);
        button3 = (Button) view.findViewById(R.id.switchbutton3);
        button4 = (Button) view.findViewById(R.id.switchbutton4);

        // The radio group sets direction only: direction_ouro maps to true and direction_fukuro to
        // false. Any other checked id, including -1 when the check is cleared, changes nothing.
        final RadioGroup directionGroup = (RadioGroup) view.findViewById(R.id.direction_group);
        // A new listener replaces the old one on each call. It captures this call's title, day
        // flag and view, so switching direction keeps the day type that is currently selected.
        directionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // checkedId が R.id.direction_ouro の場合
                if (checkedId == R.id.direction_ouro){
                    // Day buttons keep their current backgrounds, because only the day-button
                    // listeners recolour them.
                    setViewCondition(title, true, dayflag, view);
                    // checkedId が R.id.direction_fukuro の場合
                }else if(checkedId == R.id.direction_fukuro){
                    setViewCondition(title, false, dayflag, view);
                }

            }
        });

        // The title is compared with localized string resources, in a fixed order; the first match
        // wins. Each route branch also has its reverse route (bu_o_to_f for bu_f_to_o, for
        // example), and a branch with direction false queries the table for the opposite trip.
        if (title.equals(getActivity().getString(R.string.bu_f_to_o))) {
            // For this route, direction true reads the FUKtoOMI tables and false reads OMItoFUK.
            // bu_o_to_f uses the same pairs the other way round.
            if (direction) {
                if (dayflag == 0) {
                    // Mode 0 comes first so the list panel is visible before the adapter is
                    // attached. The 運休 text is placed in the hidden message panel only.
                    controlEmpty(0, "運休");
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.SCHOOL_FUKtoOMI_WEEKDAY.contentUri, null, null, null, null);
                    // The cursor comes from the provider for the ContractBusTime content URI and
                    // goes straight into the adapter. The false passed here is the same in every
                    // adapter built in this file.
                    BusTimeContentTripleColumnAdapter adapter = new BusTimeContentTripleColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);
                } else if (dayflag == 1) {
                    controlEmpty(0, "運休");
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.SCHOOL_FUKtoOMI_SATURDAY.contentUri, null, null, null, null);
                    BusTimeContentTripleColumnAdapter adapter = new BusTimeContentTripleColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);
                } else {
                    // Any day flag other than 0 or 1 lands here. Only the 運行連絡 button, which
                    // passes 2, sends that value, so it shows the school service-info panel
                    // instead of a table.
                    controlEmpty(3, "運休");
                }
            } else {
                // Reverse direction: the same weekday, Saturday and notice rules, applied to the
                // OMItoFUK tables.
                if (dayflag == 0) {
                    controlEmpty(0, "運休");
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.SCHOOL_OMItoFUK_WEEKDAY.contentUri, null, null, null, null);
                    BusTimeContentTripleColumnAdapter adapter = new BusTimeContentTripleColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);
                } else if (dayflag == 1) {
                    controlEmpty(0, "運休");
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.SCHOOL_OMItoFUK_SATURDAY.contentUri, null, null, null, null);
                    BusTimeContentTripleColumnAdapter adapter = new BusTimeContentTripleColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);
                } else {
                    controlEmpty(3, "運休");
                }
            }

            // The school-bus routes use three buttons: weekday, Saturday and service notice.
            // button4 is hidden but still recoloured by the handlers, so its background stays in
            // step.
            button1.setVisibility(View.VISIBLE);
            button2.setVisibility(View.VISIBLE);
            button3.setVisibility(View.VISIBLE);
            button4.setVisibility(View.GONE);

            // Labels are set in code on every call, because the same four buttons are reused for
            // routes whose labels differ, such as 日曜・祝日 on bu_s_to_ss.
            button1.setText("平日");
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped button turns red and the other three gray, so exactly one button
                    // is highlighted after each tap. The view then refreshes to match.
                    button1.setBackgroundResource(R.drawable.red_button_background);
                    button2.setBackgroundResource(R.drawable.gray_button_background);
                    button3.setBackgroundResource(R.drawable.gray_button_background);
                    button4.setBackgroundResource(R.drawable.gray_button_background);

                    // Passes the direction captured from this call. Only the radio listener can
                    // change it.
                    setViewCondition(title, direction, 0, view);
                }
            });

            button2.setText("土曜日");
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    button1.setBackgroundResource(R.drawable.gray_button_background);
                    button2.setBackgroundResource(R.drawable.red_button_background);
                    button3.setBackgroundResource(R.drawable.gray_button_background);
                    button4.setBackgroundResource(R.drawable.gray_button_background);

                    setViewCondition(title, direction, 1, view);

                }
            });

            // 運行連絡 sends day flag 2, which the table selection above turns into controlEmpty(3),
            // the school service-info panel.
            button3.setText("運行連絡");
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    button1.setBackgroundResource(R.drawable.gray_button_background);
                    button2.setBackgroundResource(R.drawable.gray_button_background);
                    button3.setBackgroundResource(R.drawable.red_button_background);
                    button4.setBackgroundResource(R.drawable.gray_button_background);

                    // Example: with direction false, a tap here leads to setViewCondition(title,
                    // false, 2, view), which reaches controlEmpty(3) in the reverse branch.
                    setViewCondition(title, direction, 2, view);
                }
            });

            // Three rows are shown, matching the triple-column adapter this route binds.
            topLinear1.setVisibility(View.VISIBLE);
            topLinear2.setVisibility(View.VISIBLE);
            topLinear3.setVisibility(View.VISIBLE);
            topLinear4.setVisibility(View.GONE);

        } else if (title.equals(getActivity().getString(R.string.bu_f_to_s))) {
            // For bu_f_to_s, direction true reads the FUKtoSET tables and false reads SETtoFUK.
            // The day-flag rules are the same as for the first route.
            if (direction) {
                if (dayflag == 0) {
                    controlEmpty(0, "運休");
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.SCHOOL_FUKtoSET_WEEKDAY.contentUri, null, null, null, null);
                    BusTimeContentTripleColumnAdapter adapter = new BusTimeContentTripleColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);
                } else if (dayflag == 1) {
                    controlEmpty(0, "運休");
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.SCHOOL_FUKtoSET_SATURDAY.contentUri, null, null, null, null);
                    BusTimeContentTripleColumnAdapter adapter = new BusTimeContentTripleColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);
                } else {
                    controlEmpty(3, "運休");
                }
            } else {
                // Reverse trip of the same route, read from the SETtoFUK tables.
                if (dayflag == 0) {
                    controlEmpty(0, "運休");
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.SCHOOL_SETtoFUK_WEEKDAY.contentUri, null, null, null, null);
                    BusTimeContentTripleColumnAdapter adapter = new BusTimeContentTripleColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);
                } else if (dayflag == 1) {
                    controlEmpty(0, "運休");
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.SCHOOL_SETtoFUK_SATURDAY.contentUri, null, null, null, null);
                    BusTimeContentTripleColumnAdapter adapter = new BusTimeContentTripleColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);
                } else {
                    controlEmpty(3, "運休");
                }
            }

            // Same three-button set as the first route, with the same flags 0, 1 and 2.
            button1.setVisibility(View.VISIBLE);
            button2.setVisibility(View.VISIBLE);
            button3.setVisibility(View.VISIBLE);
            button4.setVisibility(View.GONE);

            button1.setText("平日");
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    button1.setBackgroundResource(R.drawable.red_button_background);
                    button2.setBackgroundResource(R.drawable.gray_button_background);
                    button3.setBackgroundResource(R.drawable.gray_button_background);
                    button4.setBackgroundResource(R.drawable.gray_button_background);

                    setViewCondition(title, direction, 0, view);
                }
            });

            button2.setText("土曜日");
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    button1.setBackgroundResource(R.drawable.gray_button_background);
                    button2.setBackgroundResource(R.drawable.red_button_background);
                    button3.setBackgroundResource(R.drawable.gray_button_background);
                    button4.setBackgroundResource(R.drawable.gray_button_background);

                    setViewCondition(title, direction, 1, view);
                }
            });

            button3.setText("運行連絡");
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    button1.setBackgroundResource(R.drawable.gray_button_background);
                    button2.setBackgroundResource(R.drawable.gray_button_background);
                    button3.setBackgroundResource(R.drawable.red_button_background);
                    button4.setBackgroundResource(R.drawable.gray_button_background);

                    setViewCondition(title, direction, 2, view);

                }
            });

            // Three header rows, matching the triple-column adapter.
            topLinear1.setVisibility(View.VISIBLE);
            topLinear2.setVisibility(View.VISIBLE);
            topLinear3.setVisibility(View.VISIBLE);
            topLinear4.setVisibility(View.GONE);


        } else if (title.equals(getActivity().getString(R.string.bu_o_to_f))) {
            // bu_o_to_f mirrors bu_f_to_o: direction true reads OMItoFUK and false reads FUKtoOMI.
            // So both titles cover the same two tables, in opposite default order.
            if (direction) {
                if (dayflag == 0) {
                    controlEmpty(0, "運休");
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.SCHOOL_OMItoFUK_WEEKDAY.contentUri, null, null, null, null);
                    BusTimeContentTripleColumnAdapter adapter = new BusTimeContentTripleColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);
                } else if (dayflag == 1) {
                    controlEmpty(0, "運休");
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.SCHOOL_OMItoFUK_SATURDAY.contentUri, null, null, null, null);
                    BusTimeContentTripleColumnAdapter adapter = new BusTimeContentTripleColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);
                } else {
                    controlEmpty(3, "運休");
                }
            } else {
                // Direction false on this title reverses to the FUKtoOMI tables.
                if (dayflag == 0) {
                    controlEmpty(0, "運休");
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.SCHOOL_FUKtoOMI_WEEKDAY.contentUri, null, null, null, null);
                    BusTimeContentTripleColumnAdapter adapter = new BusTimeContentTripleColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);
                } else if (dayflag == 1) {
                    controlEmpty(0, "運休");
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.SCHOOL_FUKtoOMI_SATURDAY.contentUri, null, null, null, null);
                    BusTimeContentTripleColumnAdapter adapter = new BusTimeContentTripleColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);
                } else {
                    controlEmpty(3, "運休");
                }
            }

            button1.setVisibility(View.VISIBLE);
            button2.setVisibility(View.VISIBLE);
            button3.setVisibility(View.VISIBLE);
            button4.setVisibility(View.GONE);

            button1.setText("平日");
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    button1.setBackgroundResource(R.drawable.red_button_background);
                    button2.setBackgroundResource(R.drawable.gray_button_background);
                    button3.setBackgroundResource(R.drawable.gray_button_background);
                    button4.setBackgroundResource(R.drawable.gray_button_background);

                    setViewCondition(title, direction, 0, view);
                }
            });

            button2.setText("土曜日");
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    button1.setBackgroundResource(R.drawable.gray_button_background);
                    button2.setBackgroundResource(R.drawable.red_button_background);
                    button3.setBackgroundResource(R.drawable.gray_button_background);
                    button4.setBackgroundResource(R.drawable.gray_button_background);

                    setViewCondition(title, direction, 1, view);
                }
            });

            button3.setText("運行連絡");
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    button1.setBackgroundResource(R.drawable.gray_button_background);
                    button2.setBackgroundResource(R.drawable.gray_button_background);
                    button3.setBackgroundResource(R.drawable.red_button_background);
                    button4.setBackgroundResource(R.drawable.gray_button_background);

                    setViewCondition(title, direction, 2, view);
                }
            });

            // Three rows, matching the triple-column adapter.
            topLinear1.setVisibility(View.VISIBLE);
            topLinear2.setVisibility(View.VISIBLE);
            topLinear3.setVisibility(View.VISIBLE);
            topLinear4.setVisibility(View.GONE);

        } else if (title.equals(getActivity().getString(R.string.bu_s_to_f))) {
            // bu_s_to_f mirrors bu_f_to_s: direction true reads SETtoFUK and false reads FUKtoSET.
            if (direction) {
                if (dayflag == 0) {
                    controlEmpty(0, "運休");
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.SCHOOL_SETtoFUK_WEEKDAY.contentUri, null, null, null, null);
                    BusTimeContentTripleColumnAdapter adapter = new BusTimeContentTripleColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);
                } else if (dayflag == 1) {
                    controlEmpty(0, "運休");
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.SCHOOL_SETtoFUK_SATURDAY.contentUri, null, null, null, null);
                    BusTimeContentTripleColumnAdapter adapter = new BusTimeContentTripleColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);
                } else {
                    controlEmpty(3, "運休");
                }
            } else {
                if (dayflag == 0) {
                    controlEmpty(0, "運休");
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.SCHOOL_FUKtoSET_WEEKDAY.contentUri, null, null, null, null);
                    BusTimeContentTripleColumnAdapter adapter = new BusTimeContentTripleColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);
                } else if (dayflag == 1) {
                    controlEmpty(0, "運休");
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.SCHOOL_FUKtoSET_SATURDAY.contentUri, null, null, null, null);
                    BusTimeContentTripleColumnAdapter adapter = new BusTimeContentTripleColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);
                } else {
                    controlEmpty(3, "運休");
                }
            }

            button1.setVisibility(View.VISIBLE);
            button2.setVisibility(View.VISIBLE);
            button3.setVisibility(View.VISIBLE);
            button4.setVisibility(View.GONE);

            button1.setText("平日");
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    button1.setBackgroundResource(R.drawable.red_button_background);
                    button2.setBackgroundResource(R.drawable.gray_button_background);
                    button3.setBackgroundResource(R.drawable.gray_button_background);
                    button4.setBackgroundResource(R.drawable.gray_button_background);

                    setViewCondition(title, direction, 0, view);
                }
            });

            button2.setText("土曜日");
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    button1.setBackgroundResource(R.drawable.gray_button_background);
                    button2.setBackgroundResource(R.drawable.red_button_background);
                    button3.setBackgroundResource(R.drawable.gray_button_background);
                    button4.setBackgroundResource(R.drawable.gray_button_background);

                    setViewCondition(title, direction, 1, view);
                }
            });

            button3.setText("運行連絡");
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    button1.setBackgroundResource(R.drawable.gray_button_background);
                    button2.setBackgroundResource(R.drawable.gray_button_background);
                    button3.setBackgroundResource(R.drawable.red_button_background);
                    button4.setBackgroundResource(R.drawable.gray_button_background);

                    setViewCondition(title, direction, 2, view);
                }
            });

            // Three rows, matching the triple-column adapter.
            topLinear1.setVisibility(View.VISIBLE);
            topLinear2.setVisibility(View.VISIBLE);
            topLinear3.setVisibility(View.VISIBLE);
            topLinear4.setVisibility(View.GONE);

        } else if (title.equals(getActivity().getString(R.string.bu_s_to_ss))) {
            // This route has no notice panel. Day flag 0 is weekday, 1 is Saturday, and any other
            // value reads the SUNDAY table. The branch never calls controlEmpty, so whichever
            // panel was visible before stays visible. On the first show, that means the layout's
            // initial visibility.
            if (direction) {
                if (dayflag == 0) {
                    // The quad-column adapter is paired with all four header rows being shown
                    // below.
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.TEISAN_SET_STAtoSET_WEEKDAY.contentUri, null, null, null, null);
                    BusTimeContentQuadColumnAdapter adapter = new BusTimeContentQuadColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);
                } else if (dayflag == 1) {
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.TEISAN_SET_STAtoSET_SATURDAY.contentUri, null, null, null, null);
                    BusTimeContentQuadColumnAdapter adapter = new BusTimeContentQuadColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);
                } else {
                    // Reached by flag 2 from the 日曜・祝日 button.
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.TEISAN_SET_STAtoSET_SUNDAY.contentUri, null, null, null, null);
                    BusTimeContentQuadColumnAdapter adapter = new BusTimeContentQuadColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);
                }
            } else {
                if (dayflag == 0) {
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.TEISAN_SETtoSET_STA_WEEKDAY.contentUri, null, null, null, null);
                    BusTimeContentQuadColumnAdapter adapter = new BusTimeContentQuadColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);
                } else if (dayflag == 1) {
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.TEISAN_SETtoSET_STA_SATURDAY.contentUri, null, null, null, null);
                    BusTimeContentQuadColumnAdapter adapter = new BusTimeContentQuadColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);
                } else {
                    // Reverse direction uses the SETtoSET_STA tables, with the same three-way day
                    // split.
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.TEISAN_SETtoSET_STA_SUNDAY.contentUri, null, null, null, null);
                    BusTimeContentQuadColumnAdapter adapter = new BusTimeContentQuadColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);

                }
            }

            // Three day buttons here select three tables, not two tables and a notice.
            button1.setVisibility(View.VISIBLE);
            button2.setVisibility(View.VISIBLE);
            button3.setVisibility(View.VISIBLE);
            button4.setVisibility(View.GONE);

            button1.setText("平日");
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    button1.setBackgroundResource(R.drawable.red_button_background);
                    button2.setBackgroundResource(R.drawable.gray_button_background);
                    button3.setBackgroundResource(R.drawable.gray_button_background);
                    button4.setBackgroundResource(R.drawable.gray_button_background);

                    setViewCondition(title, direction, 0, view);
                }
            });

            button2.setText("土曜日");
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    button1.setBackgroundResource(R.drawable.gray_button_background);
                    button2.setBackgroundResource(R.drawable.red_button_background);
                    button3.setBackgroundResource(R.drawable.gray_button_background);
                    button4.setBackgroundResource(R.drawable.gray_button_background);

                    setViewCondition(title, direction, 1, view);
                }
            });

            // This route relabels the third button 日曜・祝日, but it still sends day flag 2. The
            // meaning of 2 depends on the branch: here it selects the Sunday table, while the
            // school routes show a notice panel.
            button3.setText("日曜・祝日");
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    button1.setBackgroundResource(R.drawable.gray_button_background);
                    button2.setBackgroundResource(R.drawable.gray_button_background);
                    button3.setBackgroundResource(R.drawable.red_button_background);
                    button4.setBackgroundResource(R.drawable.gray_button_background);

                    setViewCondition(title, direction, 2, view);
                }
            });

            // All four header rows are shown for the quad-column adapter.
            topLinear1.setVisibility(View.VISIBLE);
            topLinear2.setVisibility(View.VISIBLE);
            topLinear3.setVisibility(View.VISIBLE);
            topLinear4.setVisibility(View.VISIBLE);

        } else if (title.equals(getActivity().getString(R.string.bu_s_to_is))) {
            // Only weekday and Saturday tables exist for this route. Any nonzero flag falls into
            // the Saturday branch, so a stray 2 would still show Saturday data.
            if (direction) {
                if (dayflag == 0) {
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.TEISAN_ISH_STAtoSET_WEEKDAY.contentUri, null, null, null, null);
                    BusTimeContentQuadColumnAdapter adapter = new BusTimeContentQuadColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);
                } else {
                    // Reached by day flag 1 from the 土曜日 button, or by any other nonzero flag.
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.TEISAN_ISH_STAtoSET_SATURDAY.contentUri, null, null, null, null);
                    BusTimeContentQuadColumnAdapter adapter = new BusTimeContentQuadColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);
                }
            } else {
                // Reverse direction uses the SETtoISH_STA tables, with the same weekday versus
                // nonzero split.
                if (dayflag == 0) {
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.TEISAN_SETtoISH_STA_WEEKDAY.contentUri, null, null, null, null);
                    BusTimeContentQuadColumnAdapter adapter = new BusTimeContentQuadColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);
                } else {
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.TEISAN_SETtoISH_STA_SATURDAY.contentUri, null, null, null, null);
                    BusTimeContentQuadColumnAdapter adapter = new BusTimeContentQuadColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);
                }
            }

            // Two buttons only. button3 is hidden because this route has no third day type.
            button1.setVisibility(View.VISIBLE);
            button2.setVisibility(View.VISIBLE);
            button3.setVisibility(View.GONE);
            button4.setVisibility(View.GONE);

            button1.setText("平日");
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    button1.setBackgroundResource(R.drawable.red_button_background);
                    button2.setBackgroundResource(R.drawable.gray_button_background);
                    button3.setBackgroundResource(R.drawable.gray_button_background);
                    button4.setBackgroundResource(R.drawable.gray_button_background);

                    setViewCondition(title, direction, 0, view);
                }
            });

            button2.setText("土曜日");
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    button1.setBackgroundResource(R.drawable.gray_button_background);
                    button2.setBackgroundResource(R.drawable.red_button_background);
                    button3.setBackgroundResource(R.drawable.gray_button_background);
                    button4.setBackgroundResource(R.drawable.gray_button_background);

                    setViewCondition(title, direction, 1, view);
                }
            });

            // Four rows, matching the quad-column adapter.
            topLinear1.setVisibility(View.VISIBLE);
            topLinear2.setVisibility(View.VISIBLE);
            topLinear3.setVisibility(View.VISIBLE);
            topLinear4.setVisibility(View.VISIBLE);

        } else if (title.equals(getActivity().getString(R.string.bu_s_to_ms))) {
            // This route reads only WEEKDAY tables and ignores dayflag entirely; only the
            // direction picks between the two tables.
            if (direction) {
                Cursor cursor = getActivity().getContentResolver().query(
                        ContractBusTime.TEISAN_MIN_STAtoSET_WEEKDAY.contentUri, null, null, null, null);
                BusTimeContentQuadColumnAdapter adapter = new BusTimeContentQuadColumnAdapter(getActivity(), cursor, false);
                busListView.setAdapter(adapter);
            } else {
                Cursor cursor = getActivity().getContentResolver().query(
                        ContractBusTime.TEISAN_SETtoMIN_STA_WEEKDAY.contentUri, null, null, null, null);
                BusTimeContentQuadColumnAdapter adapter = new BusTimeContentQuadColumnAdapter(getActivity(), cursor, false);
                busListView.setAdapter(adapter);
            }

            // A single visible weekday button. Its handler still grays out the three hidden ones.
            button1.setVisibility(View.VISIBLE);
            button2.setVisibility(View.GONE);
            button3.setVisibility(View.GONE);
            button4.setVisibility(View.GONE);

            button1.setText("平日");
            // Re-selecting weekday reruns setViewCondition, which rebinds the same table with a
            // fresh cursor.
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    button1.setBackgroundResource(R.drawable.red_button_background);
                    button2.setBackgroundResource(R.drawable.gray_button_background);
                    button3.setBackgroundResource(R.drawable.gray_button_background);
                    button4.setBackgroundResource(R.drawable.gray_button_background);

                    setViewCondition(title, direction, 0, view);
                }
            });

            // Four rows, matching the quad-column adapter.
            topLinear1.setVisibility(View.VISIBLE);
            topLinear2.setVisibility(View.VISIBLE);
            topLinear3.setVisibility(View.VISIBLE);
            topLinear4.setVisibility(View.VISIBLE);

        } else if (title.equals(getActivity().getString(R.string.bu_s_to_cs))) {
            // Weekday shows the triple-column table. Any nonzero flag shows the panel held in
            // keihanServiceCalendarLayout, with the longer suspension notice set as the message
            // text. The notice's length means controlEmpty leaves the text size unchanged.
            if (direction) {
                if (dayflag == 0) {
                    // The notice text is written into the hidden message panel while mode 0 shows
                    // the list, and Linkify makes its web address tappable.
                    controlEmpty(0, "運休　ただし、大学行事等で運行する場合があります。\n\n詳細は、大学HP 瀬田キャンパス交通アクセス（ http://www.ryukoku.ac.jp/about/campus_traffic/traffic/t_seta.html ）を参照してください。 ");
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.KEIHAN_CHU_STAtoSET_WEEKDAY.contentUri, null, null, null, null);
                    BusTimeContentTripleColumnAdapter adapter = new BusTimeContentTripleColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);
                } else {
                    // Mode 2 hides the list and wires the calendar button. Here 運行連絡 sends flag 1,
                    // unlike the school routes, where it sends 2.
                    controlEmpty(2, "運休　ただし、大学行事等で運行する場合があります。\n\n詳細は、大学HP 瀬田キャンパス交通アクセス（ http://www.ryukoku.ac.jp/about/campus_traffic/traffic/t_seta.html ）を参照してください。 ");
                }
            } else {
                // In this direction, mode 0 is applied before the day check. Example: direction
                // false, flag 1 first makes the list visible, then the else branch calls
                // controlEmpty(2), so the calendar panel is what ends up visible.
                controlEmpty(0, "運休　ただし、大学行事等で運行する場合があります。\n\n詳細は、大学HP 瀬田キャンパス交通アクセス（ http://www.ryukoku.ac.jp/about/campus_traffic/traffic/t_seta.html ）を参照してください。 ");
                if (dayflag == 0) {
                    Cursor cursor = getActivity().getContentResolver().query(
                            ContractBusTime.KEIHAN_SETtoCHU_STA_WEEKDAY.contentUri, null, null, null, null);
                    BusTimeContentTripleColumnAdapter adapter = new BusTimeContentTripleColumnAdapter(getActivity(), cursor, false);
                    busListView.setAdapter(adapter);
                } else {
                    // Second controlEmpty call on the nonzero path; its mode 2 overrides the mode
                    // 0 set just above.
                    controlEmpty(2, "運休　ただし、大学行事等で運行する場合があります。\n\n詳細は、大学HP 瀬田キャンパス交通アクセス（ http://www.ryukoku.ac.jp/about/campus_traffic/traffic/t_seta.html ）を参照してください。 ");
                }
            }

            // Two buttons: weekday and 運行連絡. The second one's flag, 1, is what the branches above
            // treat as show notice.
            button1.setVisibility(View.VISIBLE);
            button2.setVisibility(View.VISIBLE);
            button3.setVisibility(View.GONE);
            button4.setVisibility(View.GONE);

            button1.setText("平日");
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    button1.setBackgroundResource(R.drawable.red_button_background);
                    button2.setBackgroundResource(R.drawable.gray_button_background);
                    button3.setBackgroundResource(R.drawable.gray_button_background);
                    button4.setBackgroundResource(R.drawable.gray_button_background);

                    setViewCondition(title, direction, 0, view);
                }
            });

            // The label 運行連絡 is reused from the school routes, but this handler passes 1, which
            // this branch maps to controlEmpty(2), the calendar panel.
            button2.setText("運行連絡");
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    button1.setBackgroundResource(R.drawable.gray_button_background);
                    button2.setBackgroundResource(R.drawable.red_button_background);
                    button3.setBackgroundResource(R.drawable.gray_button_background);
                    button4.setBackgroundResource(R.drawable.gray_button_background);

                    setViewCondition(title, direction, 1, view);
                }
            });

            // Three rows, matching the triple-column adapter used on the weekday path.
            topLinear1.setVisibility(View.VISIBLE);
            topLinear2.setVisibility(View.VISIBLE);
            topLinear3.setVisibility(View.VISIBLE);
            topLinear4.setVisibility(View.GONE);

        }

    }
}
