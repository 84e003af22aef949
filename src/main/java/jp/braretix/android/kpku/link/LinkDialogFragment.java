/*
 * Shows a full-screen dialog that cannot be cancelled. As soon as its view is built, it requests
 * the menu through NetworkDealer.menu and shows the returned items in a grid. MyOkHttpCallback
 * turns the result into SUCCESS_MENU or FAIL_MENU messages for processMessage. Tapping a cell
 * opens LinkActivity with that item's JSON.
 */
package jp.braretix.android.kpku.link;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.network.NetworkDealer;
import jp.braretix.android.kpku.network.ParseDealer;
import jp.braretix.android.kpku.util.BaseHandlerDialogFragment;
import jp.braretix.android.kpku.util.MyOkHttpCallback;
import jp.braretix.android.kpku.util.ProgressDialogFragment;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinkDialogFragment extends BaseHandlerDialogFragment {
	Context mContext;
	/**
	 * Self-reference used by the anonymous item listener to dismiss this dialog.
	 */
	LinkDialogFragment linkDialogFragment=this;

	FragmentActivity mActivity;
	GridView gridView;
	Bundle bundle;
	ProgressDialogFragment progressDialogFragment;
	
	/**
	 * Returns a fragment with an empty argument bundle.
	 */
	public static LinkDialogFragment newInstance(Cursor cursor){
		LinkDialogFragment fragment = new LinkDialogFragment();
		Bundle fb = new Bundle();

		fragment.setArguments(fb);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_link_dialog, container, false);
		gridView = (GridView) view.findViewById(R.id.gridView1);
		TextView closeButton = (TextView) view.findViewById(R.id.button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				destroy();
			}
		});
		bundle=getArguments();
		mContext=getActivity();
		mActivity=getActivity();
		// The request is sent from onCreateView after gridView is assigned, so endMenu can always
		// set the adapter. A recreated view fetches again.
		startMenu();
		return view;
	}

	public void destroy(){
		// Closing removes the fragment with a transaction on the host's fragment manager.
		mActivity.getSupportFragmentManager().beginTransaction().remove(this).commit();
	}

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
	// Back and outside taps do not close the dialog; only the close button or an error path does.
	setCancelable(false);  
	Dialog dialog = new Dialog(getActivity());
	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

	dialog.setContentView(R.layout.fragment_timetable_dialog_base);
	dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	// Transparent, full-size window, so the layout set in onCreateView fills the screen.
	dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);  
       return dialog;
    }

	@Override
	public void processMessage(Message msg) {
		if(progressDialogFragment!=null)progressDialogFragment.dismiss();
		switch(msg.what){
		// On a connection failure, the error is shown and the dialog closes.
		case UtilityClass.FAIL_MENU: //Connection error
			UtilityClass.connectionError(getActivity(),msg);
			dismiss();
			break;
		case UtilityClass.SUCCESS_MENU:
			endMenu(msg);
			break;
		}
	}


	private void goLink(JSONObject json){
		Intent intent = new Intent(getActivity(), LinkActivity.class);
		intent.putExtra("linkjsonobject",json.toString());
		startActivity(intent);
	}

	private void startMenu(){
		if(progressDialogFragment!=null)progressDialogFragment.dismiss();
		progressDialogFragment= ProgressDialogFragment.newInstance(
				getActivity().getString(R.string.li_connecting),
				getActivity().getString(R.string.li_getting_linklist),
				true, null);
		progressDialogFragment.show(getActivity().getSupportFragmentManager(),"linklistfragment");
		
		networkDealer = new NetworkDealer(getActivity());
		// MyOkHttpCallback is given this fragment and the two message codes, and it routes the
		// response back to processMessage.
		networkDealer.menu(new MyOkHttpCallback(null,null,this,UtilityClass.SUCCESS_MENU, UtilityClass.FAIL_MENU));
	}

	private void endMenu(Message msg){
	    Bundle bundle=msg.getData();
		if(progressDialogFragment!=null)progressDialogFragment.dismiss();

	    String responseBody=bundle.getString("body");
		try {
			// The menu items are read from result.items. The adapter and the click listener share
			// the same array, so grid positions match array indexes.
			if (ParseDealer.getIsSuccessful(responseBody).equals("true")) {
			 	JSONObject responseResult=new JSONObject(responseBody).
					getJSONObject("result");
				final JSONArray jsonArray=responseResult.getJSONArray("items");
				LinkGridViewAdapter adapter= new LinkGridViewAdapter(mContext,R.layout.inflater_list_gridview_item,jsonArray);
				gridView.setAdapter(adapter);
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						try {
							// Opens LinkActivity with the tapped entry. A bad entry is reported
							// and the dialog is dismissed.
							goLink(jsonArray.getJSONObject(position));
						} catch (Exception e) {
							UtilityClass.connectionError(getActivity(),e);
							if(linkDialogFragment!=null)linkDialogFragment.dismiss();
						}
					};
				});
			}else{
				// The server answered but did not report success, so the message is shown as an
				// error and the dialog closes.
				UtilityClass.connectionError(getActivity(),msg);
				dismiss();	
			}
		} catch (Exception e) {
			UtilityClass.connectionError(mContext,e);
			dismiss();	
		}
	}

	private void startModule(){}

	private void endModule(){}
}
