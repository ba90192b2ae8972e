package com.gallanex.app.camera360;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

/**
 * List rows for albums: name, picture count and the thumbnail of the album's first picture.
 */
public class AlbumAdapter extends ArrayAdapter<Album> {

    private final ImageDownloader imageDownloader = new ImageDownloader();
    int resource;
    boolean readOnly;

    public AlbumAdapter(Context _context, int _resource, List<Album> _items, boolean _readOnly) {
        super(_context, _resource, _items);
        resource = _resource;
        readOnly = _readOnly;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Album album = getItem(position);
        RelativeLayout albumView;

        if (convertView == null) {
            albumView = new RelativeLayout(getContext());
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(resource, albumView, true);
        } else {
            albumView = (RelativeLayout) convertView;
        }
        TextView titleView = (TextView) albumView.findViewById(R.id.rowTitle);
        TextView subTitleView = (TextView) albumView.findViewById(R.id.rowSubTitle);
        ImageView thumbImage = (ImageView) albumView.findViewById(R.id.thumbImage);
        ProgressBar barProgression = (ProgressBar) albumView.findViewById(R.id.bar_progression);
        titleView.setText(album.name);
        subTitleView.setText(album.countPic + (album.countPic == 1 ? " picture" : " pictures"));

        ImageButton btnDelete = (ImageButton) albumView.findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlbumsActivity.getMyActivity().removeAlbum(album);
            }
        });
        btnDelete.setVisibility(readOnly ? View.GONE : View.VISIBLE);

        // Thumbnail of the album's first picture, none for an empty album
        thumbImage.setImageResource(R.drawable.ic_launcher);
        thumbImage.setTag(null);
        barProgression.setVisibility(View.GONE);
        if (album.pictureGuid != null && album.pictureGuid.length() > 0) {
            StringAdditional stringAdditional = new StringAdditional(true);
            imageDownloader.download(stringAdditional.getStorageUrl(album.userGuid, album.pictureGuid, "thumb21.jpg"),
                    stringAdditional.getLocalPath(album.pictureGuid, "thumb21.jpg"), thumbImage, barProgression);
        }
        return albumView;
    }
}
