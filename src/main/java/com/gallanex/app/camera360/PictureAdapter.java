/*
 * Binds Picture items to list rows for a pictures screen. Each row shows a title, a creation date,
 * a thumbnail that ImageDownloader fetches, a coloured status bar and a delete button. getView
 * stores the current picture and row views in fields, and then calls updateLayout. updateLayout
 * reads those fields to size and colour the status bar. Because of this shared state, updateLayout
 * only works right after getView has bound the same row. Delete clicks are passed to the activity
 * returned by PicturesActivity.getMyActivity().
 */
package com.gallanex.app.camera360;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PictureAdapter extends ArrayAdapter<Picture> {

    ImageView thumbImage;
    ImageButton btnDelete;
    /**
     * Set by getView for the row being bound; updateLayout and the row's views read it only during
     * that call.
     */
    Picture picture;
    RelativeLayout rowView;
    View viewStatus;
    private final ImageDownloader imageDownloader = new ImageDownloader();
    int resource;
    boolean readOnly;

    public PictureAdapter(Context _context, int _resource, List<Picture> _items, boolean _readOnly) {
        super(_context, _resource, _items);
        resource = _resource;
        readOnly = _readOnly;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        picture = getItem(position);
        Date createdDate = new Date(picture.dateCreated);
        SimpleDateFormat sdf= new SimpleDateFormat("dd/MM/yy HH:mm");
        // A zero timestamp means no creation date was known.
        String subTitle = picture.dateCreated != 0 ? sdf.format(createdDate):"No date";
        String title = (picture.name != null && picture.name.length()>0)?picture.name:"No name";

        // A new row wraps the inflated layout in a RelativeLayout. A recycled convertView is cast
        // back to one, so it must be a row made here.
        if (convertView == null) {
            rowView = new RelativeLayout(getContext());
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(resource, rowView, true);
        } else {
            rowView = (RelativeLayout) convertView;
        }
        viewStatus = rowView.findViewById(R.id.view_status);
        TextView subTitleView = (TextView) rowView.findViewById(R.id.rowSubTitle);
        TextView titleView = (TextView) rowView.findViewById(R.id.rowTitle);
        thumbImage = (ImageView) rowView.findViewById(R.id.thumbImage);
        thumbImage.setImageResource(R.drawable.ic_launcher);
        subTitleView.setText(subTitle);
        titleView.setText(title);
        btnDelete = (ImageButton) rowView.findViewById(R.id.btn_delete);
        // The listener reads the tag at click time, so a recycled row removes the item it
        // currently shows, not the one it was first built for.
        btnDelete.setTag(position);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Integer index = (Integer) v.getTag();
                PicturesActivity picturesActivity = PicturesActivity.getMyActivity();
                picturesActivity.removePicture(getItem(index));
            }
        });
        if (readOnly){
            btnDelete.setVisibility(View.GONE);
        }
        updateLayout();

        StringAdditional stringAdditional = new StringAdditional(true);
        // The thumbnail has both a local path and a storage URL; the downloader fills thumbImage
        // and drives the row's progress bar.
        String pathThumb = stringAdditional.getLocalPath(picture.pictureGuid,"thumb21.jpg");
        String urlThumb = stringAdditional.getStorageUrl(picture.userGuid, picture.pictureGuid,"thumb21.jpg");
        ProgressBar barProgression = (ProgressBar) rowView.findViewById(R.id.bar_progression);
        imageDownloader.download(urlThumb, pathThumb, thumbImage, barProgression);
        return rowView;
    }

    public void updateLayout(){
        // Truncates toward zero, so 37.9 percent draws as 37.
        int progression = (int)picture.progression;
        
        btnDelete.setVisibility(readOnly ? View.GONE : View.VISIBLE);
        // Status 5 or more hides the bar and uses the screen background. Status 2 to 4 shows the
        // process colour, sets progress to 5 if it was 0, and hides delete. Status 1 shows the
        // upload colour at the stored progress. Status 0 or below shows the draft colour at full
        // width.
        if (picture.status >= 5){
            progression = 0;
            thumbImage.setBackgroundColor(getContext().getResources().getColor(R.color.color_screen_bg));
            viewStatus.setVisibility(View.GONE);
        }else if(picture.status > 1){
            // The default is written to the picture and to the local progression the bar uses.
            if (picture.progression == 0)
                picture.progression = progression = 5;

            thumbImage.setBackgroundColor(Color.BLACK);
            viewStatus.setBackgroundColor(getContext().getResources().getColor(R.color.color_status_process));
            viewStatus.setVisibility(View.VISIBLE);

            // Disable delete button
            btnDelete.setVisibility(View.GONE);
        }else if(picture.status > 0){
            thumbImage.setBackgroundColor(Color.BLACK);
            viewStatus.setBackgroundColor(getContext().getResources().getColor(R.color.color_status_upload));
            viewStatus.setVisibility(View.VISIBLE);
        }else{
            progression = 100;
            thumbImage.setBackgroundColor(Color.BLACK);
            viewStatus.setBackgroundColor(getContext().getResources().getColor(R.color.color_status_draft));
            viewStatus.setVisibility(View.VISIBLE);
        }

        RelativeLayout.LayoutParams thumbParams = (RelativeLayout.LayoutParams)thumbImage.getLayoutParams();
        RelativeLayout.LayoutParams viewParams = (RelativeLayout.LayoutParams)viewStatus.getLayoutParams();
        // The bar width is that share of the thumbnail width, using integer division. For example,
        // a width of 200 at 37 percent gives 7400 / 100 = 74 pixels.
        viewParams.width = (thumbParams.width * progression) / 100;
        viewStatus.setLayoutParams(viewParams);
    }
}
