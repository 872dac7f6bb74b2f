/*
 * Shows an animated GIF, read from an asset named in the fragment arguments, over a live camera
 * preview, with a close button that finishes the activity. setupContentLayout binds the views and
 * loads the bytes. onStart and onStop run and halt the animation. onResume either asks for camera
 * permission or starts the camera, and onPause stops it. A denied permission is remembered, so
 * later resumes neither ask again nor start the camera.
 */
package uk.co.lanbetro.core.modules.animated

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageButton
import android.widget.Toast

import com.felipecsl.gifimageview.library.GifImageView
import com.google.android.cameraview.CameraView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.souvenirphoto.ConfirmationDialogFragment
import uk.co.lanbetro.core.utils.AssetReader

class AnimatedImageFragment : BaseFragment() {
    companion object {
        /**
         * Argument key holding the asset file name of the GIF to show.
         */
        const val ARG_IMAGE_NAME = "IMAGE_NAME"

        const val FRAGMENT_DIALOG = "dialog"
        const val REQUEST_CAMERA_PERMISSION = 1
    }

    /**
     * lateinit: these are set only in setupContentLayout, so the lifecycle methods below assume it
     * ran with a non-null context and view.
     */
    private lateinit var imageView: GifImageView
    private lateinit var cameraView: CameraView

    /**
     * Set only when the user denies the camera and never reset, so the denial lasts for this
     * fragment instance.
     */
    private var permissionDeniedToUseCamera: Boolean = false

    private val cameraCallback = object:  CameraView.Callback() {

        // Makes the restart happen once; every later session, including one caused by that
        // restart, returns early.
        var cameraRestarted = false

        override fun onCaptureSessionStarted(cameraView: CameraView?) {
            super.onCaptureSessionStarted(cameraView)

            if(cameraRestarted) {
                return
            }

            cameraRestarted = true

            // Restart the camera once, on the first capture session
            cameraView?.start()
        }
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Both the context and the view must be present; otherwise nothing is bound and the
        // lateinit fields stay unset.
        context?.let {
            contentView?.let {

                contentView.findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
                    activity?.finish()
                }

                cameraView = contentView.findViewById(R.id.cameraView)
                cameraView.addCallback(cameraCallback)

                imageView = contentView.findViewById(R.id.imgGif)
                setupAnimation()
            }
        }
    }

    private fun setupAnimation() {
        context?.let {
            arguments?.let { arguments ->

                arguments.getString(ARG_IMAGE_NAME)?.apply {

                    // Here it is the context from the outer let, and this is the file name string.
                    with(AssetReader.readFileAsBytes(it, this)) {
                        imageView.setBytes(this)
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        imageView.startAnimation()
    }

    override fun onStop() {
        super.onStop()
        imageView.stopAnimation()
    }

    override fun onResume() {
        super.onResume()

        context?.let {context ->
            activity?.let { activity ->
                if(!permissionDeniedToUseCamera) {
                    if(PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)) {
                        // When the system says a rationale is due, the dialog explains first and
                        // carries the permission and request code; otherwise the system prompt is
                        // shown directly.
                        if(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                            with(ConfirmationDialogFragment.newInstance(Localiser.stringForIdentifier("fader_camera_permission_confirmation"), arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION, Localiser.stringForIdentifier("fader_camera_permission_not_granted"))) {
                                show(activity.supportFragmentManager, FRAGMENT_DIALOG)
                            }
                        } else {
                            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
                        }
                    } else {
                        cameraView.start()
                    }
                }
            }
        }
    }

    override fun onPause() {
        cameraView.stop()
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        context?.let { context ->
            when (requestCode) {
                REQUEST_CAMERA_PERMISSION -> {
                    // A result for this request code must cover exactly the one camera permission;
                    // anything else is thrown as an error.
                    if (permissions.size != 1 || grantResults.size != 1) {
                        throw RuntimeException("Error on requesting camera permission")
                    }
                    // A grant does nothing here; cameraView.start() is only reached from onResume
                    // once checkSelfPermission passes.
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        permissionDeniedToUseCamera = true
                        Toast.makeText(context, Localiser.stringForIdentifier("fader_camera_permission_not_granted"), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    override fun getContentLayout(): Int {
        return R.layout.activity_animated
    }
}
