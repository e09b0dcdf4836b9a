/*
 * Runs one pass through both modules in a single Robolectric test. It gives the shadow camera a
 * back camera with video sizes, then opens and closes the zySmallVideo page inside a plain
 * Activity. It then configures UzQiniuStorage and uploads a small file to a local upload server.
 * Every module callback goes through call, which prints it and watches for the complete event. The
 * final loop pumps the main looper until that event or a round limit, then prints what the server
 * stored.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;

import com.dorrobex.uzqiniustoraget.UzQiniuStorage;
import com.qiniu.android.utils.UrlSafeBase64;
import com.telrovik.video.zySmallVideo;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowCamera;

import uploadserver.QiniuUploadServer;

/**
 * The start: does the APICloud engine's part, on the engine stand-in in stubs/, under Robolectric.
 * It opens a page, creates each module and makes the calls that a page's JS makes, printing each
 * callback's JSON as the JS receives it. Run: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Example {

    private Activity page;
    private boolean uploaded;

    /**
     * Wraps the JSON parameters in a module context whose callback prints each result and sets
     * uploaded once any result contains a complete event.
     */
    private UZModuleContext call(String method, String params) throws Exception {
        return new UZModuleContext(page, new JSONObject(params), ret -> {
            System.out.println(method + " -> " + ret);
            uploaded |= ret.contains("\"eventType\":\"complete\"");
        });
    }

    @Test
    public void run() throws Exception {
        // The device: a back camera that reports its video sizes.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // A default CameraInfo has facing 0, which is CAMERA_FACING_BACK, so this is the camera
        // that a search for the back camera finds.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // Sets the video sizes camera 0 reports, then releases it so the page can open it.
        parameters.set("video-size-values", "1280x720,640x480");
        camera.setParameters(parameters);
        camera.release();

        page = Robolectric.setupActivity(Activity.class);
        ViewGroup window = page.findViewById(android.R.id.content);
        zySmallVideo video = new zySmallVideo(new UZWebView(page));
        video.jsmethod_getScreenInfo(call("zySmallVideo.getScreenInfo", "{}"));
        video.jsmethod_openNew(call("zySmallVideo.openNew", "{\"rect\":{\"x\":0,\"y\":0,\"w\":320,\"h\":470},\"setTip\":\"轻触拍照，长按摄像\"}"));
        // The child counts printed after openNew and after close show the page's view being added
        // and removed.
        System.out.println("zySmallVideo.openNew: views in the window: " + window.getChildCount());
        video.jsmethod_close(call("zySmallVideo.close", "{}"));
        System.out.println("zySmallVideo.close: views in the window: " + window.getChildCount());

        QiniuUploadServer server = new QiniuUploadServer(Files.createTempDirectory("qiniu").toFile());
        server.useAsProxy();
        UzQiniuStorage qiniu = new UzQiniuStorage(new UZWebView(page));
        qiniu.jsmethod_addEventListener(call("UzQiniuStorage.addEventListener", "{}"));
        qiniu.jsmethod_configUploader(call("UzQiniuStorage.configUploader", "{\"params\":{\"x:user\":\"example\"},\"checkCrc\":true,\"zone\":\"z0\"}"));
        Files.write(new File(page.getFilesDir(), "hello.txt").toPath(), "hello, qiniu".getBytes());
        // The token is "accessKey:sign:" followed by the URL-safe Base64 of a JSON policy with
        // scope and deadline.
        String token = "accessKey:sign:" + UrlSafeBase64.encodeToString("{\"scope\":\"bucket\",\"deadline\":4102444800}");
        qiniu.jsmethod_start(call("UzQiniuStorage.start", "{\"path\":\"fs://hello.txt\",\"key\":\"hello.txt\",\"token\":\"" + token + "\"}"));
        // Each round idles the main looper so posted callbacks run, then sleeps 5 ms; at most 2000
        // rounds, stopping once the complete event is seen.
        for (int i = 0; i < 2000 && !uploaded; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // server.file gives the copy the server stored under the key.
        System.out.println("stored: " + new String(Files.readAllBytes(server.file("hello.txt").toPath())));
        server.stop();
    }
}
