/*
 * Shows a live camera preview under a pager of frame overlays. When a picture is taken, it squares
 * the photo, adds the chosen frame and saves it as a JPEG for review. The capture button calls
 * CameraView.takePicture and shows a blocking progress dialog. mCallback receives the JPEG bytes
 * and posts the work to a single background HandlerThread. That work corrects orientation and
 * mirroring, draws the photo onto a 640x640 canvas and overlays the selected frame resource. It
 * then writes the file and calls photoTaken, which opens SouvenirReviewPhotoFragment.
 * mSelectedFrameIndex and mFrontFacingCameraUsed are set from UI callbacks and read later during
 * processing, and setupContentLayout must have bound the views before onResume uses them.
 */
package uk.co.lanbetro.core.modules.souvenirphoto;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.cameraview.CameraView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.BaseActivity;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent;
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager;
import uk.co.lanbetro.core.theme.FontStyle;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.ui.PageControl;
import uk.co.lanbetro.core.utils.FileIoUpload;

public class SouvenirTakePhotoFragment extends BaseFragment {
    /**
     * When true, sets mShownHelp up front so the help overlay is not shown automatically on the
     * first resume.
     */
    public static final String ARG_NO_HELP = "NO_HELP";
    /**
     * Holds a frame title that updateSelectedFrame looks up in the theme list
     * "modules.souvenir.frames" to preselect a page.
     */
    public static final String ARG_FRAME = "FRAME";

    private static final String FRAGMENT_DIALOG = "dialog";
    /**
     * Used both for the direct permission request and the confirmation dialog;
     * onRequestPermissionsResult ignores any other request code.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    /**
     * Side of the square output image in pixels; the photo is drawn 640 wide with its height
     * scaled by aspect ratio, and the canvas clips anything past 640.
     */
    private static final int PHOTO_SIZE = 640;
    private static final int JPEG_QUALITY = 80;

    /**
     * Set only on a denied result; nothing in this class clears it, but the "camera unavailable"
     * dialog in takePhoto still calls tryStartingCamera directly.
     */
    private boolean mPermissionDeniedToUseCamera;
    /**
     * Makes the help overlay appear automatically only on the first resume of this instance.
     */
    private boolean mShownHelp;
    private CameraView mCameraView;
    private PageControl mPageControl;
    private TextView mFrameDescriptionLabel;
    private View[] mHelpViews;
    private ProgressDialog mProgressDialog;
    private Handler mBackgroundHandler;
    private NonSwipeableViewPager mPager;
    private FrameAdapter mPagerAdapter;
    /**
     * Shared index into the frame descriptions, the pager pages and the output frame resources;
     * starts at 0 and is read by the background photo processing.
     */
    private int mSelectedFrameIndex;
    private List<String> mFrameDescriptions;
    /**
     * Starts false, so the camera is assumed to begin back-facing; flipCamera keeps it in step,
     * and processing uses it to mirror the photo.
     */
    private boolean mFrontFacingCameraUsed;
    private int mPhotoNumber = 0;

    @Override
    public void onResume() {
        super.onResume();
        // Without this flag a denial would trigger a new permission request on every resume.
        if (!mPermissionDeniedToUseCamera) {
            tryStartingCamera();
        }

        if (!mShownHelp) {
            mShownHelp = true;
            showHelp();
        }
    }

    private void tryStartingCamera() {
        // If granted the preview starts at once; otherwise either an explanation dialog or the
        // system prompt asks for the permission, keyed by REQUEST_CAMERA_PERMISSION.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            mCameraView.start();
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                ConfirmationDialogFragment
                        .newInstance(Localiser.INSTANCE.stringForIdentifier("souvenir_camera_permission_confirmation"),
                                new String[]{Manifest.permission.CAMERA},
                                REQUEST_CAMERA_PERMISSION,
                                Localiser.INSTANCE.stringForIdentifier("souvenir_camera_permission_not_granted"))
                        .show(getActivity().getSupportFragmentManager(), FRAGMENT_DIALOG);
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
        }
    }

    @Override
    public void onPause() {
        // Paired with the start in onResume so the camera is released whenever the fragment is not
        // in the foreground.
        mCameraView.stop();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The background thread lives as long as the fragment; a photo still being processed is
        // finished first.
        if (mBackgroundHandler != null) {
            mBackgroundHandler.getLooper().quitSafely();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // A single permission was requested, so anything other than exactly one result is
            // treated as an error and throws.
            if (permissions.length != 1 || grantResults.length != 1) {
                throw new RuntimeException("Error on requesting camera permission");
            }
            // A grant does not start the camera here; the start happens on the next onResume
            // through tryStartingCamera.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                mPermissionDeniedToUseCamera = true;
                Toast.makeText(getContext(), Localiser.INSTANCE.stringForIdentifier("souvenir_camera_permission_not_granted"),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void setupContentLayout(View rootView, Bundle savedInstanceState) {
        getActivity().setTitle(Theme.getInstance().getString("modules.souvenir.title"));

        if (getArgumentBoolean(ARG_NO_HELP, false)) {
            mShownHelp = true;
        }

        mCameraView = (CameraView) rootView.findViewById(R.id.souvenirCamera);
        // mCallback receives the captured JPEG bytes after takePicture.
        mCameraView.addCallback(mCallback);
        mCameraView.setAutoFocus(false);
        mCameraView.setDisableCamera2(true);

        // Set up frames
        mPager = (NonSwipeableViewPager) rootView.findViewById(R.id.souvenirFrames);
        // Page count comes from R.array.souvenirFrames, while updateFrameDescription indexes
        // mFrameDescriptions by the same position, so the text list needs at least as many
        // entries.
        mPagerAdapter = new FrameAdapter(getFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int pixelsOffset) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the stored index, the page dots and the description label in step whenever
                // the pager changes page.
                mSelectedFrameIndex = position;
                mPageControl.setCurrentPage(position);
                updateFrameDescription();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mFrameDescriptionLabel = (TextView) rootView.findViewById(R.id.frameDescriptionLabel);
        Theme.getInstance().setFontStyle(FontStyle.REGULAR, mFrameDescriptionLabel);

        // Index 0 is the background overlay; tapping it hides all three views.
        mHelpViews = new View[] {
                rootView.findViewById(R.id.help_overlay_background),
                rootView.findViewById(R.id.help_overlay_swipe),
                rootView.findViewById(R.id.help_overlay_take)
        };
        mHelpViews[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHelp();
            }
        });

        rootView.findViewById(R.id.showHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp();
            }
        });

        rootView.findViewById(R.id.takePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        rootView.findViewById(R.id.flipCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipCamera();
            }
        });

        // Loaded before updateSelectedFrame at the end of this method, which reads it through
        // updateFrameDescription.
        mFrameDescriptions = Theme.getInstance().getList("modules.souvenir.frame_text", String.class);

        // Set up page control
        mPageControl = (PageControl) rootView.findViewById(R.id.pageControl);
        // With frame choice disabled, the dots are hidden and swiping is off, but ARG_FRAME can
        // still preselect a frame in updateSelectedFrame.
        if (Theme.getInstance().getBoolean("modules.souvenir.disable_choose_frame")) {
            mPageControl.setVisibility(View.GONE);
            mPager.setSwipingEnabled(false);
        }
        else {
            mPageControl.setSelectedPageColor(Theme.getInstance().getColor("general.ui_page_indicator_selected"));
            mPageControl.setUnselectedPageColor(Theme.getInstance().getColor("general.ui_page_indicator_unselected"));
            mPageControl.setNumberOfPages(mFrameDescriptions.size());
        }

        updateSelectedFrame();
    }

    private void updateSelectedFrame() {
        // With no ARG_FRAME, or a title not found in the list, the index stays at its current
        // value (0 on first setup) and only the label is refreshed. For example, with frames
        // ["Classic", "Beach"] and ARG_FRAME "Beach", the index becomes 1.
        String frameTitle = getArgumentString(ARG_FRAME, null);
        if (frameTitle == null) {
            updateFrameDescription();
            return;
        }

        List<String> frames = Theme.getInstance().getList("modules.souvenir.frames", String.class);
        int frameIndex = frames.indexOf(frameTitle);
        if (frameIndex == -1) {
            updateFrameDescription();
            return;
        }

        mSelectedFrameIndex = frameIndex;
        mPageControl.setCurrentPage(frameIndex);
        mPager.setCurrentItem(frameIndex);
        updateFrameDescription();
    }

    private void updateFrameDescription() {
        // Throws if the description list is shorter than the selected index.
        String frameDescription = mFrameDescriptions.get(mSelectedFrameIndex);
        mFrameDescriptionLabel.setText(frameDescription);
    }

    private void showHelp() {
        // One animation instance is shared by the three views, so they fade in together over 250
        // ms; calling this while the overlay is visible restarts the fade.
        AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
        a.setDuration(250);

        for (View view : mHelpViews) {
            view.setVisibility(View.VISIBLE);
            view.startAnimation(a);
        }
    }

    private void hideHelp() {
        for (View view : mHelpViews) {
            view.setVisibility(View.GONE);
        }
    }

    private void takePhoto() {
        boolean takePhotoAllowed = true;
        // The camera may be closed because permission was denied or the preview was never started;
        // the alert's OK button retries through tryStartingCamera, which can ask for the
        // permission again.
        if (mCameraView == null || !mCameraView.isCameraOpened()) {
            takePhotoAllowed = false;
        }

        if (takePhotoAllowed) {
            // Not cancelable, so it stays up until photoTaken or the IOException path in mCallback
            // dismisses it.
            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setMessage(Localiser.INSTANCE.stringForIdentifier("souvenir_taking_photo"));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

            mCameraView.takePicture();
        }
        else {
            new AlertDialog.Builder(getContext())
                    .setMessage(Localiser.INSTANCE.stringForIdentifier("souvenir_camera_unavailable"))
                    .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            tryStartingCamera();
                        }
                    })
                    .show();
        }
    }

    private void flipCamera() {
        if (mCameraView != null) {
            int facing = mCameraView.getFacing();
            // Any facing value other than back or front is passed back unchanged and leaves
            // mFrontFacingCameraUsed as it was.
            if (facing == CameraView.FACING_BACK) {
                facing = CameraView.FACING_FRONT;
                mFrontFacingCameraUsed = true;
            }
            else if (facing == CameraView.FACING_FRONT) {
                facing = CameraView.FACING_BACK;
                mFrontFacingCameraUsed = false;
            }

            mCameraView.setFacing(facing);
        }
    }

    private Handler getBackgroundHandler() {
        // Created lazily on the first capture; its single thread runs captures one after another,
        // and onDestroy quits its looper.
        if (mBackgroundHandler == null) {
            HandlerThread thread = new HandlerThread("background");
            thread.start();
            mBackgroundHandler = new Handler(thread.getLooper());
        }

        return mBackgroundHandler;
    }

    private CameraView.Callback mCallback = new CameraView.Callback() {
        private FileIoUpload mFileUpload;

        @Override
        public void onPictureTaken(CameraView cameraView, final byte[] data) {

            final Context context = getContext();
            getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Rotation in degrees read from the JPEG; the steps below treat -1 as no
                    // orientation tag.
                    int exifOrientation = Exif.getOrientation(data);

                    // Square output canvas; any area below the scaled photo stays unpainted unless
                    // the frame overlay covers it.
                    Bitmap image = Bitmap.createBitmap(PHOTO_SIZE, PHOTO_SIZE, Bitmap.Config.ARGB_8888);
                    Canvas finalImage = new Canvas(image);

                    Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);

                    int photoWidth = photo.getWidth();
                    int photoHeight = photo.getHeight();

                    // A landscape photo without an orientation is rotated to portrait.
                    int finalOrientation = exifOrientation;
                    // A back camera photo without an orientation tag (-1) is taken as upright.
                    if (finalOrientation == -1 && !mFrontFacingCameraUsed) {
                        // Worked cases: a back camera 4000x3000 photo tagged 0 becomes 90 and is
                        // turned to portrait. A front camera photo tagged -1 becomes 180.
                        finalOrientation = 0;
                    }
                    // This runs before the -1 check below, so a landscape photo reporting 0
                    // becomes 90 and is never treated as upside down. A front camera's -1 is left
                    // as it is by this step.
                    if (photoWidth > photoHeight && finalOrientation == 0) {
                        finalOrientation = 90;
                    }

                    // A front sensor photo without an orientation is treated as upside down.
                    if (finalOrientation == -1 && mFrontFacingCameraUsed) {
                        finalOrientation = 180;
                    }

                    // Mirroring is applied first with preScale, then rotation with postRotate; a
                    // back camera photo already at 0 skips the copy entirely.
                    if (finalOrientation != 0 || mFrontFacingCameraUsed) {
                        Matrix matrix = new Matrix();
                        if (mFrontFacingCameraUsed) {
                            matrix.preScale(-1, 1);
                        }
                        if (finalOrientation != 0) {
                            matrix.postRotate(finalOrientation);
                        }
                        // Uses the decoded width and height because the photo has not yet been
                        // transformed; the returned bitmap carries the rotated dimensions.
                        photo = Bitmap.createBitmap(photo, 0, 0, photoWidth, photoHeight, matrix, true);
                    }

                    int width = PHOTO_SIZE;
                    // Height comes from the transformed photo. A 3000x4000 portrait gives 640 *
                    // 4000 / 3000 = 853 (truncated), so the bottom 213 pixels fall outside the
                    // canvas. A 4000x3000 result gives 480 and leaves a band below.
                    int height = (int) ((float) photo.getHeight() / photo.getWidth() * width);
                    Rect destinationRect = new Rect(0, 0, width, height);
                    finalImage.drawBitmap(photo, null, destinationRect, null);

                    // Output frames come from souvenirFramesOutput, a different array from the
                    // pager's preview images. An index beyond its length draws no frame, and a
                    // frame that is drawn is stretched to the full 640x640.
                    int[] frameResources = getIntArray(R.array.souvenirFramesOutput);
                    if (mSelectedFrameIndex < frameResources.length) {
                        Bitmap framePhoto = BitmapFactory.decodeResource(getContext().getResources(), frameResources[mSelectedFrameIndex]);
                        finalImage.drawBitmap(framePhoto, null, new Rect(0, 0, PHOTO_SIZE, PHOTO_SIZE), null);
                    }

                    // Fixed file name in the app's external pictures folder, so each capture
                    // overwrites the previous one.
                    File photoFile = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "picture.jpg");

                    OutputStream output = null;
                    try {
                        output = new FileOutputStream(photoFile);
                        image.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output);

                        // Closed before photoTaken so the file is complete when the review screen
                        // opens it; the second close in finally then has no effect.
                        output.close();
                        photoTaken(photoFile.getAbsolutePath());
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // Dismissed here so a failed write does not leave the non-cancelable
                        // dialog on screen; no message is shown to the user.
                        mProgressDialog.dismiss();
                    }
                    finally {
                        if (output != null) {
                            try {
                                output.close();
                            }
                            catch (IOException e) {
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Called when a photo has been captured.
     * @param photoPath the path of a local photo file.
     */
    private void photoTaken(String photoPath) {
        // Ends the capture flow started in takePhoto. It logs the frame as a label such as
        // "frame2", then opens the review screen with the saved path.
        mProgressDialog.dismiss();

        AnalyticsManager.INSTANCE.event(new AnalyticsEvent("SouvenirPhotoTaken", "frame" + mSelectedFrameIndex, null));

        Bundle args = new Bundle();
        args.putString(SouvenirReviewPhotoFragment.ARG_PHOTO_PATH, photoPath);
        Fragment f = new SouvenirReviewPhotoFragment();
        f.setArguments(args);
        BaseActivity activity = (BaseActivity) getActivity();
        // MainActivity routes the fragment through its own showFragment; any other BaseActivity
        // gets a direct replace in R.id.content_frame.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).showFragment(f, null, null);
        }
        else {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, f)
                    .commit();
        }
    }

    private int[] getIntArray(int resId) {
        // Reads an array of resource references; an entry that is not a resource becomes 0, and
        // the TypedArray is recycled before returning the copied ids.
        TypedArray ta = getResources().obtainTypedArray(resId);
        int[] resourceIds = new int[ta.length()];
        for (int i=0; i<resourceIds.length; i++) {
            resourceIds[i] = ta.getResourceId(i, 0);
        }
        ta.recycle();
        return resourceIds;
    }

    /**
     * Builds one FrameFragment per entry of R.array.souvenirFrames, passing the image resource
     * through ARG_IMAGE. Off-screen pages may be destroyed by the state pager adapter and rebuilt
     * through getItem.
     */
    private class FrameAdapter extends FragmentStatePagerAdapter {

        private final int[] mFrames;

        public FrameAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            mFrames = getIntArray(R.array.souvenirFrames);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = new FrameFragment();
            Bundle args = new Bundle();
            args.putInt(FrameFragment.ARG_IMAGE, mFrames[position]);
            f.setArguments(args);
            return f;
        }

        @Override
        public int getCount() {
            return mFrames.length;
        }
    }

    @Override
    public int getContentLayout() {
        return R.layout.activity_souvenir_take_photo;
    }

}
