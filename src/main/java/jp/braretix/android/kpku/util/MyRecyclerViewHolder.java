/*
 * Holds one list row's child views, found by id in the row layout. It routes clicks on the row's
 * root view to a ViewHolderClicks listener. A tagged root goes to onCellItemClickListener and an
 * untagged one goes to onClickListener.
 */
package jp.braretix.android.kpku.util;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.braretix.android.kpku.R;

public class MyRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public View mView;
    public ImageView mImageView;
    public TextView mTextView1;
    public TextView mTextView2;
    public View indicatorTriangle;
    public FrameLayout unreadLayout;
    public TextView unreadTextView;
    public ViewHolderClicks mListener;

    public MyRecyclerViewHolder(View v, ViewHolderClicks listener){
        super(v);
        mView = v;
        mImageView = (ImageView) v.findViewById(R.id.navigation_drawer_list_icon);
        mTextView1 = (TextView) v.findViewById(R.id.navigation_drawer_list_text_line1);
        mTextView2 = (TextView) v.findViewById(R.id.navigation_drawer_list_text_line2);
        indicatorTriangle = v.findViewById((R.id.indicator_triangle));
        unreadLayout = (FrameLayout) v.findViewById(R.id.unread_layout);
        unreadTextView = (TextView) v.findViewById(R.id.unread_text);
        mListener = listener;
        // Only the root view gets this holder as its click listener, so the view checked in
        // onClick is the row itself.
        mView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // mListener must be non-null here, or the click throws NullPointerException. Setting a tag
        // on the row is what chooses the cell-item callback.
        if (view.getTag() != null) mListener.onCellItemClickListener(view);
        else mListener.onClickListener(view);
    }

    /**
     * Both callbacks receive the clicked row view, so the receiver can read its tag or position.
     */
    public interface ViewHolderClicks {
        void onCellItemClickListener(View view);
        void onClickListener(View view);
    }
}
