/*
 * Supplies the cells for the grid in EducatorDialogFragment: one item, the file-share icon with
 * its label, drawn from the layout resource given to the constructor.
 */
package jp.braretix.android.kpku.educator;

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

public class EducatorGridViewAdapter extends BaseAdapter{
	Context context;
    JSONArray dataArray;
    private int resourceId;

    public EducatorGridViewAdapter(Context context, int textViewResourceId, JSONArray dataArray) {
        this.context = context;
        this.resourceId = textViewResourceId;
        this.dataArray = dataArray;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view ;

        //position番目のビューを取得します。
        if (convertView != null) {
            view = convertView;
        }else{
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(this.resourceId, null);
        }

        ImageView imageview = (ImageView)view.findViewById(R.id.imageview);
        TextView textView1 = (TextView)view.findViewById(R.id.textview1);
        
        try {
        	Bitmap bitmap = null;
        	// Position 0 is the file-share item; any other position gets the settings icon and a
        	// blank label.
        	if(position==0){
        		bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_file_share);
        		textView1.setText("ファイル共有");
        	}else{
        		bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_setting);
        		textView1.setText("");
        	}
    		imageview.setImageBitmap(bitmap);
        }catch (Exception e){
        	UtilityClass.connectionError(context,e);
        }
        
        return view;
    }

	@Override
	public int getCount() {
		// Fixed at one, so the grid shows only the file-share cell whatever dataArray holds.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		// No item object is exposed; the fragment's click handling works from the position alone.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
