/*
 * Shows each link entry from a JSONArray as a grid cell with an icon and its "name" as the label.
 * Three known names get their own drawable, and every other name gets the generic link icon.
 */
package jp.braretix.android.kpku.link;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONArray;

public class LinkGridViewAdapter extends BaseAdapter {

	JSONArray dataArray;
	Context context;
	private int resourceId;

	public LinkGridViewAdapter(Context context, int resourceId, JSONArray objects) {
		this.context=context;
		this.resourceId = resourceId;
		this.dataArray = objects;

	}
	@Override
	public int getCount() {
		return dataArray.length();
	}

	@Override
	public Object getItem(int position) {
		try{
			// An index outside the array throws JSONException, which is reported before null is
			// returned.
			return dataArray.get(position);
        }catch(Exception e){
			UtilityClass.connectionError(context,e);
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item ID.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused as is, and a new one is inflated only when none is passed in.
		if(convertView == null){
		    LayoutInflater inflater=(LayoutInflater)context.getSystemService(
								     Context.LAYOUT_INFLATER_SERVICE);
			convertView=inflater.inflate(resourceId,null);
		}
		ImageView imageView=(ImageView)convertView.findViewById(R.id.imageview);
		TextView textView=(TextView)convertView.findViewById(R.id.textview1);
		try{
			Bitmap bitmap;
			String name=dataArray.getJSONObject(position).getString("name");
			// The icon is chosen by exact name. For example, "教務情報" gets ic_menu_link_2, and any
			// unlisted name gets ic_menu_link.
			switch(name){
			case "クイックリンク":
				bitmap=BitmapFactory.decodeResource(context.getResources(),
								    R.drawable.ic_menu_link_1);
				break;
			case "教務情報":
				bitmap=BitmapFactory.decodeResource(context.getResources(),
								    R.drawable.ic_menu_link_2);
				break;
			case "学内サービス・リンク集":
				bitmap=BitmapFactory.decodeResource(context.getResources(),
								    R.drawable.ic_menu_link_3);
				break;
			default:
				bitmap=BitmapFactory.decodeResource(context.getResources(),
								    R.drawable.ic_menu_link);
				break;
			}
			imageView.setImageBitmap(bitmap);
			textView.setText(name);
		}catch(Exception e){
			UtilityClass.connectionError(context,e);
		}
		return convertView;
	}
}
