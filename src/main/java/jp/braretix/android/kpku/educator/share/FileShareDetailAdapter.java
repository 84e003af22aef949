/*
 * Binds a JSON array of file and folder entries to selectable rows for the host FileShareActivity.
 * Each row shows a name, optional jurisdiction and a type icon chosen as in the plain file list,
 * plus a checked or unchecked mark on files only, read from a position-keyed selection array that
 * the caller hands in through updateChoiseArray. A detail button on every row calls back into the
 * activity with the row's JSON object, opening the edit dialog for files and the view dialog for
 * folders.
 */
package jp.braretix.android.kpku.educator.share;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileShareDetailAdapter extends BaseAdapter {
	private Context mContext;
	private FileShareActivity mActivity;
	private JSONArray dataArray;
    /**
     * Keys are row positions, so a mark applies to whatever entry sits at that position; the array
     * is held by reference, so the caller's later changes show on the next bind. It must be set
     * before any file row is bound.
     */
    SparseBooleanArray choiseArray;

    void updateChoiseArray(SparseBooleanArray choiseArray){
        this.choiseArray = choiseArray;
    }

	FileShareDetailAdapter(Context context,JSONArray dataArray) {
		mContext = context;
		// The context must be a FileShareActivity, because the detail button calls its dialog
		// methods.
		mActivity=(FileShareActivity)context;
		this.dataArray=dataArray;
	}

	/**
	 * Replaces the held array with the merge result; neither setter notifies the list or touches
	 * choiseArray, so the caller must call notifyDataSetChanged, and existing marks stay on their
	 * old positions.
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
	 * Returns null when the position cannot be read, after reporting the error.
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
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.inflater_list_fileshare_detail, null);
			holder=new ViewHolder();
			holder.name=(TextView)convertView.findViewById(R.id.name);
			holder.icon=(ImageView)convertView.findViewById(R.id.icon);
			holder.jurisdiction=(TextView)convertView.findViewById(R.id.jurisdiction);
            holder.checked=(ImageView)convertView.findViewById(R.id.check_image);
            holder.unchecked=(ImageView)convertView.findViewById(R.id.no_check_image);
            holder.detailButton=(Button)convertView.findViewById(R.id.detail_button);
			convertView.setTag(holder);
		}
		else{
			holder=(ViewHolder)convertView.getTag();
		}

		try {
			// Final so the click listener below can capture the entry for this bind.
			final JSONObject jsonObject = dataArray.getJSONObject(position);
			if(!jsonObject.getBoolean("is_file")){
				holder.icon.setImageResource(R.drawable.ic_content_folder);
			}
			else{
				String mimeType=jsonObject.isNull("mimetype")?"":jsonObject.getString("mimetype");
				String extension=jsonObject.isNull("extension")?"":jsonObject.getString("extension");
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
			if(!jsonObject.isNull("jurisdiction")){
				holder.jurisdiction.setText(jsonObject.getString("jurisdiction"));
			}
			else{
				holder.jurisdiction.setText("");
			}

            // Folders hide both marks; for files, SparseBooleanArray.get returns false for a
            // missing key, so an unselected position shows the unchecked mark.
            if(dataArray.getJSONObject(position).getBoolean("is_file")!=true) {
                holder.checked.setVisibility(View.GONE);
                holder.unchecked.setVisibility(View.GONE);
            }
            else{
                if(choiseArray.get(position)==true){
                    holder.checked.setVisibility(View.VISIBLE);
                    holder.unchecked.setVisibility(View.GONE);
                }
                else{
                    holder.checked.setVisibility(View.GONE);
                    holder.unchecked.setVisibility(View.VISIBLE);
                }
            }
            // The listener is replaced on each bind, so a recycled row's button acts on its
            // current entry rather than the one it showed before.
            holder.detailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        if(jsonObject.getBoolean("is_file")){
                            mActivity.showEditDialog(jsonObject);
                        }
                        else{
                            mActivity.showViewDialog(jsonObject);
                        }
                    }
                    catch (Exception e){

                    }
                }
            });
		}
		catch (Exception e){
			UtilityClass.connectionError(mContext,e);
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView name;
		TextView jurisdiction;
        Button detailButton;
		ImageView icon;
        ImageView checked;
        ImageView unchecked;
	}
}
