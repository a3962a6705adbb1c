/*
 * Checks the external camera view mode held by DrarilixCameraManager. The status starts at camera
 * off, is stored separately for each camera type, and each change made through the manager reaches
 * registered IOemExternalCameraStateListener stubs until they unregister. setUp boots the head
 * unit and takes the manager from the context that boot returns. Each test then registers
 * mListener, which records each callback in mHeard.
 */
package com.drarilix.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import drarilix.camera.DrarilixCameraManager;
import drarilix.camera.IOemExternalCameraStateListener;
import host.HeadUnit;

@RunWith(RobolectricTestRunner.class)
public class DrarilixCameraServiceTest {
    private static final int RVM = DrarilixCameraManager.EXTCAMERA_TYPE_RVM;
    private static final int SVM = DrarilixCameraManager.EXTCAMERA_TYPE_SVM;

    private DrarilixCameraManager mManager;
    /**
     * Each entry is written as "viewMode/camType", so a PARKING_REAR change on RVM shows up as
     * "3/1" in the assertion below.
     */
    private final List<String> mHeard = new ArrayList<>();
    private final IOemExternalCameraStateListener mListener =
            new IOemExternalCameraStateListener.Stub() {
                @Override
                public void onOemCameraViewModeState(int viewMode, int camType) {
                    mHeard.add(viewMode + "/" + camType);
                }
            };

    @Before
    public void setUp() throws Exception {
        mManager = DrarilixCameraManager.getInstance(HeadUnit.boot());
    }

    @Test
    public void viewModeStatusIsKeptPerCameraTypeAndHeardByListeners() {
        mManager.registerOemExternalCameraStateListener(mListener);
        assertEquals(DrarilixCameraManager.EXTCAM_VIEWMODE_STATUS_CAMERA_OFF,
                mManager.getExternalCameraViewModeStatus(RVM));
        assertTrue(mManager.setExternalCameraViewModeStatus(
                DrarilixCameraManager.EXTCAM_VIEWMODE_STATUS_PARKING_REAR, RVM));
        // mHeard is checked only after HeadUnit.idle(), so the check does not depend on the
        // callback arriving inside setExternalCameraViewModeStatus itself.
        HeadUnit.idle();
        assertEquals(List.of("3/1"), mHeard);
        assertEquals(DrarilixCameraManager.EXTCAM_VIEWMODE_STATUS_PARKING_REAR,
                mManager.getExternalCameraViewModeStatus(RVM));
        // SVM still reads camera off, which shows that setting RVM leaves other camera types
        // untouched.
        assertEquals(DrarilixCameraManager.EXTCAM_VIEWMODE_STATUS_CAMERA_OFF,
                mManager.getExternalCameraViewModeStatus(SVM));
    }

    @Test
    public void anUnregisteredListenerHearsNoMore() {
        mManager.registerOemExternalCameraStateListener(mListener);
        // Unregistering before any change means no callback may be recorded, yet the status for
        // SVM still changes and reads back as RSPA.
        mManager.unRegisterOemExternalCameraStateListener(mListener);
        mManager.setExternalCameraViewModeStatus(DrarilixCameraManager.EXTCAM_VIEWMODE_STATUS_RSPA,
                SVM);
        HeadUnit.idle();
        assertTrue(mHeard.isEmpty());
        assertEquals(DrarilixCameraManager.EXTCAM_VIEWMODE_STATUS_RSPA,
                mManager.getExternalCameraViewModeStatus(SVM));
    }
}
