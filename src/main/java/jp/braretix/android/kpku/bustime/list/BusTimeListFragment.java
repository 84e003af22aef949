/*
 * Shows one bus list, built with BusStickyAdapter from the three parallel lists the activity
 * stored in the arguments under bta, bha and bhia. A tap is routed by the row's label. Several
 * fixed labels open a PDF through goPdfWithUrl, and any other label starts BusTimeContentActivity
 * with the label in the but extra. The fragment must be created with those arguments, because
 * onCreateView reads them without a null check.
 */
package jp.braretix.android.kpku.bustime.list;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.bustime.content.BusTimeContentActivity;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class BusTimeListFragment extends Fragment {
    FragmentActivity mActivity;
    Context mContext;
    StickyListHeadersListView lv;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        mContext = getActivity();
        mActivity = getActivity();
        View view = inflater.inflate(R.layout.fragment_bus_list, container, false);
        lv = (StickyListHeadersListView) view.findViewById(R.id.list);
        lv.setFocusable(false);
        lv.setFocusableInTouchMode(false);
        lv.setVisibility(View.VISIBLE);
        Bundle args = getArguments();
        ArrayList<String> busTimeArray = args.getStringArrayList("bta");
        ArrayList<String> busTimeHeaderArray = args.getStringArrayList("bha");
        ArrayList<Integer> busTimeHeaderIdArray = args.getIntegerArrayList("bhia");
        BusStickyAdapter adapter = new BusStickyAdapter(getActivity(),
                busTimeArray,
                busTimeHeaderArray,
                busTimeHeaderIdArray);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                      @Override
                                      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                          // Labels are matched as literal strings, so a row's text
                                          // must equal one of these cases exactly for its PDF to
                                          // open. Any other text falls to the default branch.
                                          String title = busTimeArray.get(position);
                                          switch (title) {
                                              case "通常ダイヤ":
                                                  goPdfWithUrl("https://busportal.example/services/pdf/teisan_normal_timetable.pdf");
                                                  break;
                                              case "冬期休校ダイヤ":
                                                  goPdfWithUrl("https://busportal.example/services/pdf/teisan_winter_timetable.pdf");
                                                  break;
                                              case "年末年始ダイヤ":
                                                  goPdfWithUrl("https://busportal.example/services/pdf/teisan_ny_timetable.pdf");
                                                  break;
                                              case "時刻表":
                                                  // id is the header id from
                                                  // BusStickyAdapter.getItemId, because the timetable
                                                  // label appears under more than one header. Id 3
                                                  // picks one timetable, and any other id, such as 2,
                                                  // picks the other.
                                                  if (id == 3) {
                                                      goPdfWithUrl("https://busportal.example/services/pdf/omi_timetable.pdf");
                                                  } else {
                                                      goPdfWithUrl("https://busportal.example/services/pdf/keihan_timetable.pdf");
                                                  }
                                                  break;
                                              case "運行日":
                                                  goPdfWithUrl("https://busportal.example/services/pdf/keihan_calendar.pdf");
                                                  break;
                                              default:                                                  //他の項目はアクティビティで処理する
                                                  Intent intent = new Intent(getActivity(), BusTimeContentActivity.class);
                                                  intent.putExtra("but", title);
                                                  startActivity(intent);
                                                  break;
                                          }
                                      }
                                  }
        );

        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * First asks for an app that views the URL typed as application/pdf. If none matches, the
     * retry calls setData, which clears the earlier type, so any app that views the URL itself can
     * take it. If that also fails, a long toast says no app can open PDFs, and the exception does
     * not reach the caller.
     */
    void goPdfWithUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        intent.setDataAndType(uri, "application/pdf");
        try{
            startActivity(intent);
        }catch(ActivityNotFoundException e){

            try{
                intent.setData(uri);
                startActivity(intent);
            }catch(ActivityNotFoundException e2){

                Toast.makeText(mContext, "PDFを開くためのアプリがありません。", Toast.LENGTH_LONG).show();
            }
        }
    }
}
