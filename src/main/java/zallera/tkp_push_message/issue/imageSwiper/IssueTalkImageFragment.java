/*
 * Shows one picture page. It inflates a layout with a progress bar and an image view, then loads
 * the picture at the "url" argument into the view with Glide. Once loading either succeeds or
 * fails, it hides the progress bar. On failure it also shows a short network-error toast if the
 * fragment is still attached.
 */
package zallera.tkp_push_message.issue.imageSwiper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import zallera.tkp_push_message.R;

public class IssueTalkImageFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.issue_image_item, container, false);

        // Arguments are required here: getArguments() must return a bundle, and the swiper's
        // adapter always sets one with "url" and "tid" before the page is shown.
        Bundle arg = getArguments();
        String url = arg.getString("url");
        String tid = arg.getString("tid");

        final ProgressBar progressBar = view.findViewById(R.id.progressBar);

        ImageView imageView = view.findViewById(R.id.photoView);

        TextView tidLabel = view.findViewById(R.id.tidLabel);

        // Passing the fragment ties the request to its lifecycle, so Glide can stop the request
        // when the fragment is destroyed.
        Glide
                .with(IssueTalkImageFragment.this)
                .load(url)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {


                        progressBar.setVisibility(View.INVISIBLE);
                        // getContext() returns null once the fragment is detached, which can
                        // happen before a slow load fails; the check skips the toast in that case.
                        Context alertContext = getContext();
                        if(alertContext != null)
                        {
                            // The application context is used so the toast does not keep a
                            // reference to the fragment's activity.
                            Toast toast = Toast.makeText(alertContext.getApplicationContext(),
                                    alertContext.getText(R.string.str_network_err),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                        }
                        // Returning false lets Glide go on with its normal failure handling for
                        // the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progressBar.setVisibility(View.INVISIBLE);
                        // Returning false lets Glide put the loaded drawable into the image view
                        // itself.
                        return false;
                    }
                })
                .into(imageView);



        return view;
    }
}
