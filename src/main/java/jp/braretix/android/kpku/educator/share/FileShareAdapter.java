/*
 * Binds a JSON array of file and folder entries to list rows, one row per element, each showing a
 * name, an optional jurisdiction text and an icon chosen from the entry's is_file flag and
 * mimetype. The held array is the only state shared between the data methods and getView, which
 * re-reads it on every bind.
 */
package jp.braretix.android.kpku.educator.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileShareAdapter extends BaseAdapter {
	private Context mContext;
	private JSONArray dataArray;

	FileShareAdapter(Context context,JSONArray dataArray) {
		mContext = context;
		this.dataArray=dataArray;
	}

	/**
	 * Replaces the held array with the merge of the current and the given array; a merge exception
	 * reaches the caller and leaves the old array in place. Neither setter notifies the list, so
	 * the caller must call notifyDataSetChanged.
	 */
	public void addDataArray(JSONArray dataArray) throws Exception{
		this.dataArray=UtilityClass.mergeJsonArray(this.dataArray,dataArray);
	}

	public JSONArray getDataArray(){
		return this.dataArray;
	}

	void setDataArray(JSONArray dataArray) throws Exception {
		this.dataArray = dataArray;
	}

	public int getCount() {
		return dataArray.length();
	}

	/**
	 * Returns null when the element cannot be read, such as a position at or past the array
	 * length, after reporting the error through connectionError.
	 */
	public Object getItem(int position) {
		try {
			return dataArray.get(position);
		}
		catch (Exception e){
			UtilityClass.connectionError(mContext,e);
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Iconify.with(new FontAwesomeModule());
		ViewHolder holder;
		// Only a new row is inflated and searched for its child views; recycled rows get those
		// lookups from the tag set here.
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.inflater_list_fileshare, null);
			holder=new ViewHolder();
			holder.angle_right=(TextView)convertView.findViewById(R.id.angle_icon);
			holder.name=(TextView)convertView.findViewById(R.id.name);
			holder.icon=(ImageView)convertView.findViewById(R.id.icon);
			holder.jurisdiction=(TextView)convertView.findViewById(R.id.jurisdiction);
			convertView.setTag(holder);
		}
		else{
			holder=(ViewHolder)convertView.getTag();
		}

		try {
			JSONObject jsonObject = dataArray.getJSONObject(position);
			if(!jsonObject.getBoolean("is_file")){
				holder.icon.setImageResource(R.drawable.ic_content_folder);
			}
			else{
				String mimeType=jsonObject.isNull("mimetype")?"":jsonObject.getString("mimetype");
				String extension=jsonObject.isNull("extension")?"":jsonObject.getString("extension");
				// The first matching word wins, so order matters: image/png gets the image icon,
				// application/pdf fails the first four tests and gets the pdf icon, and audio
				// shares the fallback icon.
				if(mimeType.contains("image")){
					holder.icon.setImageResource(R.drawable.ic_content_image);
				}
				else if(mimeType.contains("text")){
					holder.icon.setImageResource(R.drawable.ic_content_text);
				}
				else if(mimeType.contains("video")){
					holder.icon.setImageResource(R.drawable.ic_content_movie);
				}
				else if(mimeType.contains("audio")){
					holder.icon.setImageResource(R.drawable.ic_content_other);
				}
				else if(mimeType.contains("pdf")){
					holder.icon.setImageResource(R.drawable.ic_content_pdf);
				}
				else if(mimeType.contains("msword")){
					holder.icon.setImageResource(R.drawable.ic_content_word);
				}
				else if(mimeType.contains("msexcel")) {
					holder.icon.setImageResource(R.drawable.ic_content_excel);
				}
				else if(mimeType.contains("mspowerpoint")){
					holder.icon.setImageResource(R.drawable.ic_content_powerpoint);
				}
				else{
					holder.icon.setImageResource(R.drawable.ic_content_other);
				}
			}

			holder.name.setText(jsonObject.getString("name"));
			// Every field is set on each bind, with jurisdiction cleared to an empty string when
			// null, so a recycled row never keeps a previous entry's icon or text.
			if(!jsonObject.isNull("jurisdiction")){
				holder.jurisdiction.setText(jsonObject.getString("jurisdiction"));
			}
			else{
				holder.jurisdiction.setText("");
			}

		}
		catch (Exception e){
			UtilityClass.connectionError(mContext,e);
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView angle_right;
		TextView name;
		TextView jurisdiction;
		ImageView icon;
	}
}
