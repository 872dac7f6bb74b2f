/*
 * Displays a single frame image whose drawable resource id the caller stores under ARG_IMAGE;
 * onCreateView inflates the frame layout and sets that id on its ImageView.
 */
package uk.co.lanbetro.core.modules.souvenirphoto;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import uk.co.lanbetro.core.R;

public class FrameFragment extends Fragment {

    public static final String ARG_IMAGE = "IMAGE";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_souvenir_frame, container, false);
        // Arguments must be set before the view is created, or the getInt call below fails on a
        // null bundle.
        Bundle args = getArguments();
        ImageView imageView = (ImageView) root.findViewById(R.id.frame);
        imageView.setImageResource(args.getInt(ARG_IMAGE));
        return root;
    }
}
