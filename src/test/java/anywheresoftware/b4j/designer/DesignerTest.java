/*
 * Tests each task of the designer through Main, DesignerViewManager and Connector as a started
 * designer joins them, with the stand-in IDE playing the peer over a real socket. The tests run in
 * order on one window and one connection: the designer exits when its connection ends, so the
 * connection stays open (and pinged) until the JVM ends.
 */
package anywheresoftware.b4j.designer;

import static org.junit.jupiter.api.Assertions.*;

import anywheresoftware.b4j.objects.FxBA;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.controlsfx.control.StatusBar;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.HostIde;

/**
 * The tests share one designer window and one connection, and each test starts from what the
 * earlier ones left: Label1 is renamed to Label2 in test 10 and used by that name afterwards, so
 * the order annotations must stay consecutive.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class DesignerTest {
    /**
     * Holds the port given to the designer, so that it has to listen at port + 117.
     */
    private static ServerSocket taken;
    /**
     * Set in the first test rather than in startDesigner, so every later test needs test 1 to have
     * run; its reader thread fills ide.received.
     */
    private static HostIde ide;
    private static Stage stage;
    /**
     * Set by startDesigner: the first child of the scene root is the design area, the second the
     * status bar.
     */
    private static Pane rootPane;
    private static StatusBar statusBar;

    @BeforeAll
    public static void startDesigner() throws Exception {
        // Keeps an ephemeral loopback port bound so the designer cannot take it, and draws again
        // until that port plus ALTERNATE_PORT_DELTA is free to bind.
        do {
            taken = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        } while (isFree(taken.getLocalPort() + Connector.ALTERNATE_PORT_DELTA) == false);
        // Application.launch blocks until the application exits, so it runs on its own thread; as
        // a daemon it does not keep the JVM alive after the tests.
        Thread fx = new Thread(() -> Application.launch(Main.class, String.valueOf(taken.getLocalPort())));
        fx.setDaemon(true);
        fx.start();
        // Polls at most 300 times, 100 ms apart (30 seconds), until Main has registered itself and
        // built its dvm; the loop ends without failing when time runs out.
        for (int i = 0; i < 300 && (FxBA.application == null || ((Main)FxBA.application).dvm == null); i++)
            Thread.sleep(100);
        // Window lists must be read on the JavaFX thread; this takes the first showing window,
        // which is the designer's as long as no other stage is open.
        stage = fx(() -> (Stage)Window.getWindows().filtered(w -> w.isShowing()).get(0));
        Pane realRoot = (Pane)stage.getScene().getRoot();
        rootPane = (Pane)realRoot.getChildren().get(0);
        statusBar = (StatusBar)realRoot.getChildren().get(1);
    }

    /**
     * Binds and at once closes the port; any exception, such as the port being in use, counts as
     * not free.
     */
    private static boolean isFree(int port) {
        try (ServerSocket s = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs c on the JavaFX thread and returns its result.
     */
    private static <T> T fx(Callable<T> c) throws Exception {
        // FutureTask.get rethrows an exception from c, an assertion failure included, wrapped in
        // an ExecutionException, so checks made inside fx still fail the test; after 10 seconds it
        // throws a TimeoutException.
        FutureTask<T> task = new FutureTask<T>(c);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /**
     * Waits up to 10 seconds for c, checked on the JavaFX thread, to hold.
     */
    private static void until(Callable<Boolean> c) throws Exception {
        // At most 501 checks 20 ms apart, each a round trip to the JavaFX thread, so the wait is
        // about 10 seconds plus that queueing time.
        for (int i = 0; fx(c) == false; i++) {
            if (i == 500)
                fail("timed out");
            Thread.sleep(20);
        }
    }

    /**
     * The next line from the designer that starts with prefix; earlier lines are dropped.
     */
    private static String next(String prefix) throws InterruptedException {
        while (true) {
            // poll gives null after 10 quiet seconds, which fails the test; lines that do not
            // match, such as replies to the periodic PINGs, are thrown away.
            String line = ide.received.poll(10, TimeUnit.SECONDS);
            assertNotNull(line, "nothing received starting with " + prefix);
            if (line.startsWith(prefix))
                return line;
        }
    }

    private static ObservableList<Node> kids(Node pane) {
        return ((Pane)pane).getChildren();
    }

    /**
     * The props map that message 4 carries: text equals the name and one variant with both anchors
     * 0. Sent without a cache, strings go as type 1 and ints as type 2.
     */
    private static Map<String, Object> view(String name, String parent, String type, int left, int top, int width, int height) {
        return Map.of("name", name, "parent", parent, "type", type, "text", name,
                "variant0", Map.of("left", left, "top", top, "width", width, "height", height, "hanchor", 0, "vanchor", 0));
    }

    @Test
    @Order(1)
    public void startsWaitingOnTheAlternatePort() throws Exception {
        assertEquals("WYSIWYG Designer", fx(() -> stage.getTitle()));
        assertEquals(" Waiting for connection...", fx(() -> statusBar.getText()));
        // Connecting here is what ends the waiting state; HostIde retries for up to a minute, so
        // the designer may still be starting.
        ide = new HostIde(taken.getLocalPort() + Connector.ALTERNATE_PORT_DELTA);
    }

    @Test
    @Order(2)
    public void showsTheConnection() throws Exception {
        until(() -> statusBar.getText().equals("Connected") && statusBar.getGraphic() instanceof ImageView);
    }

    @Test
    @Order(3)
    public void echoesPing() throws Exception {
        // Clearing first drops lines left by earlier tests, so next sees only what arrives after
        // this point.
        ide.received.clear();
        ide.send(Connector.PING);
        next("PING");
    }

    @Test
    @Order(4)
    public void buildsAFullLayout() throws Exception {
        ide.received.clear();
        // Sends the layout with tag 18 and Button1 as the selected name; the reply is printed as
        // the scale float followed by four ints.
        ide.command("layout example/layout.json Button1");
        assertEquals("device details: 1.0 600 600 600 600", next("device details"));
        fx(() -> {
            assertEquals("Example (WYSIWYG Designer)", stage.getTitle());
            Pane pane1 = (Pane)kids(rootPane).get(0);
            Label label1 = (Label)kids(rootPane).get(1);
            Button button1 = (Button)kids(pane1).get(0);
            assertEquals(300, pane1.getPrefWidth());
            // anchored to the right and bottom of its 300 x 200 parent
            assertEquals(170, button1.getLayoutX());
            assertEquals(150, button1.getLayoutY());
            // anchored to both sides: the width follows the 600 wide design area
            assertEquals(240, label1.getPrefWidth());
            return null;
        });
        // sendLayout passes the layout file's folder as the assets path; NodeWrapper.getImageUri
        // reads the b4j_assets property to find images.
        assertEquals(new File("example").getAbsolutePath(), System.getProperty("b4j_assets"));
    }

    @Test
    @Order(5)
    public void resizeMovesTheSameNodes() throws Exception {
        Path moved = Files.createTempFile("layout", ".json");
        // A plain text replace, so it depends on the JSON writing exactly "left": 20. It moves
        // Pane1, the first child, to x = 50.
        Files.writeString(moved, Files.readString(Path.of("example/layout.json")).replace("\"left\": 20", "\"left\": 50"));
        // A copy, because the live child list changes; the list equality below then requires the
        // very same node instances in the same order.
        List<Node> before = fx(() -> List.copyOf(kids(rootPane)));
        Node button1 = fx(() -> kids(before.get(0)).get(0));
        ide.received.clear();
        // HostIde also records this file as its last layout, so later layout requests are answered
        // with the moved version.
        ide.command("resize " + moved);
        next("device details");
        fx(() -> {
            assertEquals(before, kids(rootPane));
            assertSame(button1, kids(before.get(0)).get(0));
            assertEquals(50, before.get(0).getLayoutX());
            return null;
        });
    }

    @Test
    @Order(6)
    public void windowResizeRequestsTheLayout() throws Exception {
        ide.received.clear();
        fx(() -> {
            stage.setWidth(stage.getWidth() + 100);
            return null;
        });
        // HostIde answers the request by resending the last layout as a resize.
        next("layout request");
        Label lblSize = (Label)((HBox)statusBar.getRightItems().get(0)).getChildren().get(0);
        // The size label shows the design area's truncated width and height with a trailing space;
        // the width must have grown past the 600 of the layout.
        until(() -> lblSize.getText().equals((int)rootPane.getWidth() + " x " + (int)rootPane.getHeight() + " ")
                && rootPane.getWidth() > 600);
    }

    @Test
    @Order(7)
    public void setPropertiesBuildsRetypesMovesAndRelays() throws Exception {
        Pane pane1 = fx(() -> (Pane)kids(rootPane).get(0));
        // TextField1 is new, so it is appended to Pane1; sending it again as a Label swaps in a
        // Label at the same index, and then parent Main moves that same instance to the end of the
        // root.
        ide.send(4, view("TextField1", "Pane1", "TextField", 10, 60, 150, 30));
        until(() -> kids(pane1).size() == 2 && kids(pane1).get(1) instanceof TextField
                && ((Region)kids(pane1).get(1)).getPrefWidth() == 150);
        ide.send(4, view("TextField1", "Pane1", "Label", 10, 60, 150, 30));
        until(() -> kids(pane1).size() == 2 && kids(pane1).get(1) instanceof Label);
        Node retyped = fx(() -> kids(pane1).get(1));
        ide.send(4, view("TextField1", "Main", "Label", 10, 260, 150, 30));
        until(() -> kids(pane1).size() == 1 && kids(rootPane).get(2) == retyped);
        // Button1 is anchored to the right and bottom of Pane1, which grows to 400 x 300
        ide.send(4, view("Pane1", "Main", "Pane", 20, 20, 400, 300));
        // Pane1 keeps its left and top, so Button1 moves to 400 - 130 = 270 and 300 - 50 = 250.
        until(() -> kids(pane1).get(0).getLayoutX() == 270 && kids(pane1).get(0).getLayoutY() == 250);
    }

    @Test
    @Order(8)
    public void selectWobblesANewSelectionOnly() throws Exception {
        Node label1 = fx(() -> kids(rootPane).get(1));
        // An array so the listener lambda can write to it; the listener records the largest
        // rotation the label reaches.
        double[] maxRotate = new double[1];
        fx(() -> {
            label1.rotateProperty().addListener((o, a, b) -> maxRotate[0] = Math.max(maxRotate[0], b.doubleValue()));
            return null;
        });
        ide.send(2, "Label1");
        // The first selection must rotate Label1 and then settle back at 0.
        until(() -> maxRotate[0] > 0 && label1.getRotate() == 0);
        maxRotate[0] = 0;
        // Label1 is already selected, so after the reset no rotation may occur within 500 ms.
        ide.send(2, "Label1");
        Thread.sleep(500);
        assertEquals(0, fx(() -> maxRotate[0]));
    }

    @Test
    @Order(9)
    public void movesToFrontAndBack() throws Exception {
        Node label1 = fx(() -> kids(rootPane).get(1));
        // Tag 15 (HostIde's back) puts Label1 at index 0; tag 8 (front) puts it last, at index 2
        // of the three children.
        ide.send(15, "Label1");
        until(() -> kids(rootPane).get(0) == label1);
        ide.send(8, "Label1");
        until(() -> kids(rootPane).get(2) == label1);
    }

    @Test
    @Order(10)
    public void renames() throws Exception {
        Node label1 = fx(() -> kids(rootPane).get(2));
        ide.send(10, "Label1", "Label2");
        // Only the new name can find the node, so moving it to the back proves the rename.
        ide.send(15, "Label2");
        until(() -> kids(rootPane).get(0) == label1);
    }

    @Test
    @Order(11)
    public void deletesAndIgnoresAnUnknownName() throws Exception {
        // The unknown name must change nothing and must not stop later messages; deleting
        // TextField1 leaves Label2 and Pane1.
        ide.send(14, "Missing");
        ide.send(14, "TextField1");
        until(() -> kids(rootPane).size() == 2);
        fx(() -> {
            assertTrue(kids(rootPane).get(0) instanceof Label);
            assertTrue(kids(rootPane).get(1) instanceof Pane);
            return null;
        });
    }

    @Test
    @Order(12)
    public void scriptModeConsumesItsValue() throws Exception {
        Node label2 = fx(() -> kids(rootPane).get(0));
        // 8 is the low byte: read as tags, the value would take the next message for a name.
        ide.send(16, 8);
        // Label2 reaches the front, index 1, only if the script value was read whole and this
        // message was read as its own tag.
        ide.send(8, "Label2");
        until(() -> kids(rootPane).get(1) == label2);
    }

    @Test
    @Order(13)
    public void dynamicTableSetsPropertiesAndSkipsAnUnknownView() throws Exception {
        Label label2 = fx(() -> (Label)kids(rootPane).get(1));
        // Every table value is a string, parsed into position, size, text and visibility.
        ide.send(17, Map.of("Label2", Map.of("left", "100", "top", "110", "width", "90", "height", "25",
                "text", "tabled", "visible", "false")));
        until(() -> label2.getText().equals("tabled"));
        fx(() -> {
            assertEquals(100, label2.getLayoutX());
            assertEquals(110, label2.getLayoutY());
            assertEquals(90, label2.getPrefWidth());
            assertEquals(25, label2.getPrefHeight());
            assertFalse(label2.isVisible());
            return null;
        });
        // the table's HashMap visits "Missing" before "Label2"
        ide.send(17, Map.of("Missing", Map.of("text", "x"), "Label2", Map.of("text", "reached")));
        // Once this later message has taken effect, the text shows whether the earlier message
        // still reached Label2 after skipping Missing.
        ide.send(17, Map.of("Label2", Map.of("visible", "true")));
        until(() -> label2.isVisible());
        assertEquals("reached", fx(() -> label2.getText()));
    }

    @Test
    @Order(14)
    public void focusBringsTheWindowToTheFront() throws Exception {
        // A second stage takes the focus first, so focusing the designer window must really move
        // the focus back to it.
        Stage other = fx(() -> {
            Stage s = new Stage();
            s.show();
            s.requestFocus();
            return s;
        });
        until(() -> other.isFocused());
        ide.send(DesignerViewManager.FOCUS_WINDOW);
        until(() -> stage.isFocused());
    }
}
