/*
 * Runs a JavaFX window that mirrors a layout sent by a peer through a Connector on the given port.
 * The Connector runs on a daemon thread and hands in messages tagged by a first byte.
 * handleIncomingData sends each tag to a reader that parses the rest of the stream on the calling
 * thread and posts the node changes to the JavaFX thread with Platform.runLater. Built nodes are
 * kept by name in viewsMap, with "Main" mapped to the root pane. SetProperties builds or resizes
 * one node from a property map, using the geometry of the current variant. A full layout message
 * clears the map and rebuilds the tree, parents first, then reports the pane size back; resizing
 * the window asks the peer for the whole layout again.
 */
package anywheresoftware.b4j.designer;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.ConnectorUtils;
import anywheresoftware.b4a.DynamicBuilder;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.objects.ImageViewWrapper;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.NodeWrapper;
import anywheresoftware.b4j.objects.PaneWrapper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Separator;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.controlsfx.control.StatusBar;

public class DesignerViewManager implements Connector.MessageHandler {
    /**
     * Message tags: the values compared in handleIncomingData pick a reader, SEND_DEVICE_DETAILS
     * starts an outgoing message and REQUEST_ALL_LAYOUT is queued as a one-byte task on the
     * connector.
     */
    private static final byte SELECTEDITEM = 2;
    private static final byte SETPROPERTIES = 4;
    private static final byte SEND_ALL_LAYOUT_RESIZE = 20;
    public static final byte REQUEST_ALL_LAYOUT = 6;
    private static final byte MOVE_TO_FRONT = 8;
    private static final byte CHANGE_NAME = 10;
    private static final byte SEND_DEVICE_DETAILS = 13;
    private static final byte DELETE_VIEW = 14;
    private static final byte MOVE_TO_BACK = 15;
    private static final byte SCRIPT_MODE = 16;
    private static final byte DYNAMIC_TABLE = 17;
	public static final byte SEND_ALL_LAYOUT_WITH_CACHE = 18;
	public static final byte SET_ORIENTATION = 50;
	public static final byte TAKE_SCREENSHOT = 51;
	public static final byte DELETE_ALL_FILES = 52;
	public static final byte FOCUS_WINDOW = 30;
    private static final String MAIN_VIEW = "Main";
    private Stage stage;
    private Scene scene;
    private StatusBar statusBar;
    private AnchorPane rootPane;
    private Connector connector;
    private Thread connectorThread;
    /**
     * Key of the variant map ("variant" plus the index) whose geometry SetProperties copies into
     * each view's props; it is replaced on the JavaFX thread when a full layout arrives.
     */
    private String currentVariant;
    /**
     * Node last passed to select, used to tell a new selection from a repeated one.
     */
    private Node prevSelected;
    /**
     * Name-to-node index of every built view; it is touched only by the constructor and by tasks
     * run on the JavaFX thread.
     */
    private final Map<String, Node> viewsMap = new HashMap<String, Node> ();
    private final String version = "1.30";
    private ImageView connectedImage;
    private Label lblSize;
    /**
     * Starts the connector thread before the window exists, then builds a stage whose real root
     * holds rootPane above the status bar. rootPane's bottom anchor of 30 matches the bar's
     * preferred height, leaving room for it, so a 600 x 630 scene gives a 600 x 600 design area.
     */
    public DesignerViewManager(int port) throws IOException {
        connector = new Connector(this, port, null);
        connectorThread = new Thread(connector);
        // As a daemon, the connector thread does not keep the JVM running on its own.
        connectorThread.setDaemon(true);
        connectorThread.start();
        stage = new Stage();
        AnchorPane realRoot = new AnchorPane();
        scene = new Scene(realRoot, 600, 630);
        scene.setFill(JFX.Colors.White);
        stage.setScene(scene);
        stage.show();
        stage.setMinHeight(150);
        stage.setMinWidth(70);
        stage.setTitle("WYSIWYG Designer");
        ImageViewWrapper.ImageWrapper iw = new ImageViewWrapper.ImageWrapper();
        iw.Initialize(File.getDirAssets(), "icon.png");
        stage.getIcons().add((Image) iw.getObject());
        connectedImage = new ImageView((Image) JFX.LoadImage(File.getDirAssets(), "Link_5762.png").getObject());
        statusBar = new StatusBar();
        AnchorPane.setBottomAnchor(statusBar, 0.0);
        AnchorPane.setLeftAnchor(statusBar, 0.0);
        AnchorPane.setRightAnchor(statusBar, 0.0);
        rootPane = new AnchorPane();
        realRoot.getChildren().add(rootPane);
        AnchorPane.setBottomAnchor(rootPane, 30.0);
        AnchorPane.setLeftAnchor(rootPane, 0.0);
        AnchorPane.setRightAnchor(rootPane, 0.0);
        AnchorPane.setTopAnchor(rootPane, 0.0);
        realRoot.getChildren().add(statusBar);
        statusBar.setText(" Waiting for connection...");
        statusBar.setStyle("-fx-background-color: white;");
        statusBar.setPrefHeight(30);
        lblSize = new Label();
        lblSize.setTextAlignment(TextAlignment.CENTER);
        HBox box = new HBox(lblSize);
        box.setAlignment(Pos.CENTER);
        statusBar.getRightItems().add(box);
        statusBar.getRightItems().add(new Separator(Orientation.VERTICAL));
        Label lbl = new Label("Version: " + version + " ");
        lbl.setTextAlignment(TextAlignment.CENTER);
        box = new HBox(lbl);
        box.setAlignment(Pos.CENTER);
        statusBar.getRightItems().add(box);
        // Each resize of rootPane queues REQUEST_ALL_LAYOUT so the peer resends the layout for the
        // new size, and the size label is refreshed, for example "600 x 600 ".
        new PaneWrapper.ResizeEventManager(rootPane, null, new Runnable() {
            @Override
            public void run() {
                connector.putTask(new byte[] {REQUEST_ALL_LAYOUT});
                lblSize.setText((int)rootPane.getWidth() + " x " + (int)rootPane.getHeight() + " ");
            }
        });
        // Lets views whose parent is "Main" resolve to rootPane.
        addMainLayout();
    }

    private void addMainLayout() {
        viewsMap.put(MAIN_VIEW, rootPane);
    }

    /**
     * Recursively re-applies each child's stored props against its parent's designer size, with
     * duration 0. Precondition: every child carries a "props" extra tag, put there by
     * SetProperties, or the put on the null map throws.
     */
    private void updateChildrenLayout(Pane p) {
        int[] pwh = PaneWrapper.getDesignerWidthAndHeight(p);
        int pw = pwh[0];
        int ph = pwh[1];
        for (Node c : p.getChildrenUnmodifiable()) {
            Map<String, Object> props = (Map<String, Object>)AbsObjectWrapper.getExtraTags(c).get("props");
            props.put("pw", pw);
            props.put("ph", ph);
            props.put("duration", 0);
            NodeWrapper.buildResize(c, props, 1);
            if (c instanceof Pane) {
                updateChildrenLayout((Pane)c);
            }
        }
    }

    /**
     * Reads the rest of the message for the tag. Unknown tags are ignored, and any exception is
     * printed rather than passed on to the caller.
     */
    @Override
    public void handleIncomingData(int firstByte, InputStream in) {
        DataInputStream din = new DataInputStream(in);
        try {
            if (firstByte == SETPROPERTIES) {
                setProperties(din);
            }
			else if (firstByte == SEND_ALL_LAYOUT_WITH_CACHE) {
				getAllLayout(din, false);
			}
			else if (firstByte == SEND_ALL_LAYOUT_RESIZE) {
				getAllLayout(din, true);
			}
            else if (firstByte == SELECTEDITEM) {
                selectItem(din);
            }
            else if (firstByte == MOVE_TO_FRONT) {
                moveToFrontOrBack(din, true);
            }
            else if (firstByte == MOVE_TO_BACK) {
                moveToFrontOrBack(din, false);
            }
            else if (firstByte == CHANGE_NAME) {
                changeName(din);
            }
            else if (firstByte == DELETE_VIEW) {
                deleteView(din);
            }
            else if (firstByte == SCRIPT_MODE) {
                // The script mode value is read to consume it and is only logged.
                int val = ConnectorUtils.readInt(din);
                System.out.println("script mode: " + val);
            }
            else if (firstByte == DYNAMIC_TABLE) {
                dynamicTableArrived(din);
            }
            else if (firstByte == FOCUS_WINDOW) {
                // Stage calls must run on the JavaFX thread.
                Platform.runLater(new SafeRunnable() {

                    @Override
                    void myRun() {
                        stage.toFront();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the link icon once connected. On disconnect the process exits, so the designer lasts
     * for a single connection.
     */
    @Override
    public void updateStatus(final boolean connected) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                statusBar.setText(connected ? "Connected" : "Waiting for connection...");
                if (connected)
                    statusBar.setGraphic(connectedImage);
                else
                    System.exit(0);
            }

        });
    }

    /**
     * Re-keys the node under the new name on the JavaFX thread. If oldName is absent, null is
     * stored under newName.
     */
    private void changeName(DataInputStream in) throws IOException {
        final String oldName = ConnectorUtils.readString(in);
        final String newName = ConnectorUtils.readString(in);
        Platform.runLater(new SafeRunnable() {

            @Override
            void myRun() {
                Node dv = viewsMap.get(oldName);
                viewsMap.remove(oldName);
                viewsMap.put(newName, dv);
                System.out.println("changeName: " + oldName + " > " + newName);
            }
        });
    }

    /**
     * Removes the named node from its parent and from the map; an unknown name is ignored.
     */
    private void deleteView(DataInputStream in) throws IOException {
        final String name = ConnectorUtils.readString(in);
        Platform.runLater(new SafeRunnable() {

            @Override
            void myRun() {
                Node dv = viewsMap.get(name);
                if (dv != null) {
                    ((Pane)dv.getParent()).getChildren().remove(dv);
                    viewsMap.remove(name);
                }
            }
        });
    }

    /**
     * Z-order follows the order of the child list. Re-adding the node at the end draws it on top
     * of its siblings; inserting it at index 0 draws it beneath them.
     */
    private void moveToFrontOrBack(DataInputStream in, final boolean front) throws IOException {
        final String name = ConnectorUtils.readString(in);
        Platform.runLater(new SafeRunnable() {

            @Override
            void myRun() {
                Node dv = viewsMap.get(name);
                if (dv != null) {
                    Pane parent = ((Pane)dv.getParent());
                    parent.getChildren().remove(dv);
                    if (front) {
                        parent.getChildren().add(dv);
                    } else {
                        parent.getChildren().add(0, dv);
                    }
                }
            }
        });
    }

    /**
     * Replies with a scale of 1 followed by the root pane's width and height, written twice.
     */
    private void sendDeviceDetails() {
        ConnectorUtils.startMessage(SEND_DEVICE_DETAILS);
        ConnectorUtils.writeFloat(1);
        ConnectorUtils.writeInt(getMainWidth());
        ConnectorUtils.writeInt(getMainHeight());
        ConnectorUtils.writeInt(getMainWidth());
        ConnectorUtils.writeInt(getMainHeight());
        ConnectorUtils.sendMessage(connector);
    }

    public int getMainWidth() {
        return (int)rootPane.getWidth();
    }

    public int getMainHeight() {
        return (int)rootPane.getHeight();
    }

    /**
     * Plays a 150 ms rotation wobble (to 8, then 12, then back to 0 degrees) on a newly selected
     * node. Reselecting the same node, or selecting rootPane, only records it, and a null node
     * changes nothing.
     */
    public void select(final Node dv) {
        if (dv == null)
            return;
        if (prevSelected != dv && dv != rootPane) {
            Timeline timeline = new Timeline();
            timeline.getKeyFrames().addAll(
                    new KeyFrame(Duration.millis(50), new KeyValue(dv.rotateProperty(), 8)),
                    new KeyFrame(Duration.millis(100), new KeyValue(dv.rotateProperty(), 12)),
                    new KeyFrame(Duration.millis(150), new KeyValue(dv.rotateProperty(), 0))
                    );
            timeline.play();
        }
        prevSelected = dv;
    }

	/**
	 * Parses a layout message in this order: variant index, script flag, string cache, variant
	 * table, layout map, file list, selected name and assets path. For a full rebuild it blocks
	 * until the JavaFX thread has cleared the tree and set currentVariant, and only then reads the
	 * layout map.
	 */
	private void getAllLayout(DataInputStream in, final boolean resizeOnly) throws IOException, InterruptedException {
		final int currentVarIndex = ConnectorUtils.readInt(in);
		boolean scriptMode = ConnectorUtils.readInt(in) == 1;
		final String currentVariant;
		String[] cache = null;
		int numberOfStrings = ConnectorUtils.readInt(in);
		cache = new String[numberOfStrings];
		for (int i = 0; i < cache.length; i++) {
			cache[i] = ConnectorUtils.readString(in);
		}
		final int numberOfVariants = ConnectorUtils.readInt(in);
		// each variant takes 12 bytes; only the current variant's scale is read
		in.skipBytes(currentVarIndex * 12);
		float scale = Float.intBitsToFloat(ConnectorUtils.readInt(in));
		// Skips the remaining 8 bytes of the current entry and every later entry, leaving the
		// stream at the layout map. For example, with 3 variants and index 1, 12 bytes are skipped
		// before the scale and 8 + 1*12 = 20 after it.
		in.skipBytes(8 + (numberOfVariants - 1 - currentVarIndex) * 12);
		// For example, index 1 gives "variant1", the key looked up in each view's props.
		currentVariant = "variant" + String.valueOf(currentVarIndex);
		if (resizeOnly == false) {
			final CountDownLatch latch = new CountDownLatch(1);
			Platform.runLater(new SafeRunnable() {

				@Override
				void myRun() {
					try {
						viewsMap.clear();
						addMainLayout();
						rootPane.getChildren().clear();
						DesignerViewManager.this.currentVariant = currentVariant;
					} finally {
						latch.countDown();
					}
				}
        
			});
			// If the clear has not run within 20 seconds, the process exits with status 1.
			if (latch.await(20000, TimeUnit.MILLISECONDS) == false) {
				System.exit(1);
			}
		}
		final HashMap<String, Object> allLayout = ConnectorUtils.readMap(in, cache);
		// Runs after the clear task, since runLater tasks run in the order they are posted.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				getAllLayoutHelper(allLayout, resizeOnly);
			}
		});
		// The file names must be consumed so that the selected name and the assets path after them
		// are read from the right place.
		final int numberOfFiles = ConnectorUtils.readInt(in);
		if (numberOfFiles > 0) {
			final String[] files = new String[numberOfFiles];
			for (int i = 0; i < files.length; i++) {
				files[i] = ConnectorUtils.readString(in);
			}
		}
		// Queued after the build task, so the named node is already in viewsMap when the selection
		// looks it up.
		selectItem(in);
		System.setProperty("b4j_assets", ConnectorUtils.readString(in));
		// Posted last, so the reply is sent after the queued build and selection tasks.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				sendDeviceDetails();
			}
		});
	}

    /**
     * Applies a node's props, then visits its children depth-first. Kids are stored in ":kids"
     * under the keys "0", "1" and so on, so each parent is in viewsMap before its kids look it up,
     * and sibling order is kept.
     */
    private void getAllLayoutHelper(HashMap<String, Object> props, boolean resizeOnly) {
        new SetProperties(props, true, resizeOnly).run();
        HashMap<String, Object> kids = (HashMap<String, Object>)props.get(":kids");
        if (kids != null) {
            for (int i = 0; i < kids.size(); i++) {
                HashMap<String, Object> kid = (HashMap<String, Object>)kids.get(String.valueOf(i));
                getAllLayoutHelper(kid, resizeOnly);
            }
        }
    }

    /**
     * Reads one name and selects that node on the JavaFX thread; unknown names are ignored.
     */
    private void selectItem(DataInputStream in) throws IOException {
        final String name = ConnectorUtils.readString(in);
        Platform.runLater(new SafeRunnable() {

            @Override
            void myRun() {
                final Node dv = viewsMap.get(name);
                if (dv == null)
                    return;
                select(dv);
            }
        });
    }

    /**
     * A single-view update: allLayout is false, so after the build the pane's descendants are
     * relaid out.
     */
    private void setProperties(DataInputStream in) throws IOException {
        final HashMap<String, Object> props = ConnectorUtils.readMap(in, null);
        Platform.runLater(new SetProperties(props, false, false));
    }

    /**
     * Builds, rebuilds or resizes one view from its property map. The constructor flattens the
     * current variant's geometry into the top-level map. myRun then sets the parent size, builds
     * or resizes the node, swaps it into viewsMap and into its parent, and stores the props on the
     * node for later relayout.
     */
    class SetProperties extends SafeRunnable {
        private final HashMap<String, Object> props;
        private final boolean allLayout;
        private final boolean resizeOnly;
        @SuppressWarnings("unchecked")
        public SetProperties(HashMap<String, Object> props, boolean allLayout, boolean resizeOnly) {
            HashMap<String, Object> variant = (HashMap<String, Object>)props.get(currentVariant);
            if (props.get("name").equals(MAIN_VIEW)) {
                variant.put("width", getMainWidth());
                variant.put("height", getMainHeight());
            }
            props.put("left", variant.get("left"));
            props.put("top", variant.get("top"));
            props.put("width", variant.get("width"));
            props.put("height", variant.get("height"));
            props.put("hanchor", variant.get("hanchor"));
            props.put("vanchor", variant.get("vanchor"));
            props.put("duration", 0);
            this.props = props;
            this.allLayout = allLayout;
            this.resizeOnly = resizeOnly;
        }
        @Override
        void myRun() {
            String name = (String)props.get("name");
            Node prev = viewsMap.get(name);
            String parentName = (String)props.get("parent");
            Pane newParent = (Pane)viewsMap.get(parentName);
            boolean isMain = name.equals(MAIN_VIEW);
            // Children get pw/ph from their parent: the live rootPane size when the parent is
            // "Main", otherwise the parent's designer size.
            if (isMain == false) {
                int width, height;
                if (parentName.equals(MAIN_VIEW)) {
                    width = getMainWidth();
                    height = getMainHeight();
                }
                else {
                    int[] pwh = PaneWrapper.getDesignerWidthAndHeight(newParent);
                    width = pwh[0];
                    height = pwh[1];
                }
                props.put("pw", width);
                props.put("ph", height);
            } else {
                // Title and icon change the stage only on a full build. For example, the title
                // "Login" gives "Login (WYSIWYG Designer)", and an empty title leaves the stage
                // title as it was.
                if (resizeOnly == false) {
                    String title = (String)props.get("title");
                    if (title.length() > 0) {
                        stage.setTitle(title + " (WYSIWYG Designer)");
                    }
                    String uri = NodeWrapper.getImageUri((String)props.get("file"), true);
                    if (uri != null) {
                        stage.getIcons().clear();
                        stage.getIcons().add(new Image(uri));
                    }
                }
            }
            Node owned = null;
            // Resize only re-applies geometry to the existing node. "Main" is skipped, since
            // rootPane follows the window.
            if (resizeOnly) {
                if (isMain == false)
                    NodeWrapper.buildResize(prev, props, 1);
            } else {
                // The builder may return prev itself or a new node. A build error is printed and
                // leaves owned null and prev in place.
                try {
                    owned = (Node)DynamicBuilder.build(prev, props, true, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A new node takes prev's map entry and joins the new parent, and prev is removed
                // from its own parent.
                if (owned != prev) {
                    if (owned != null) {
                        viewsMap.put(name, owned);
                        newParent.getChildren().add(owned);
                    }
                    if (owned != null && prev != null) {
                        ((Pane)prev.getParent()).getChildren().remove(prev);
                    }
                }
                if (owned == null)
                    return;
                // Stored so that updateChildrenLayout can resize this node again later.
                AbsObjectWrapper.getExtraTags(owned).put("props", props);
                // A reused node whose parent name changed is moved to the new parent.
                if (parentName != null && parentName.length() > 0) {
                    Pane currentParent = (Pane)owned.getParent();
                    if (currentParent != newParent) {
                        if (currentParent != null)
                            currentParent.getChildren().remove(owned);
                        newParent.getChildren().add(owned);
                    }
                    // Full layouts skip this step because each descendant gets its own
                    // SetProperties pass from getAllLayoutHelper.
                    if (allLayout == false && (owned instanceof Pane)) {
                        updateChildrenLayout((Pane)owned);
                    }
                }
            }
            if (allLayout == false) {
                select(prevSelected);
            }
    }
}

/**
 * Applies a map of view name to string properties. left, top, width and height are parsed as
 * integers; text goes to a text input or a Labeled; textsize keeps the font name with the new
 * size; visible is true only for the exact string "true". A parse or cast failure is printed by
 * SafeRunnable and abandons the rest of the table.
 */
private void dynamicTableArrived(DataInputStream in) throws IOException {
    final HashMap<String, Object> table = ConnectorUtils.readMap(in, null);
    Platform.runLater(new SafeRunnable() {

        @SuppressWarnings("unchecked")
        @Override
        void myRun() {
            for (Map.Entry<String, Object> e : table.entrySet()) {
                String viewName = e.getKey();
                HashMap<String, String> props = (HashMap<String, String>)e.getValue();
                Node dv = viewsMap.get(viewName);
                if (dv == null) {
                    System.out.println("missing view: " + viewName);
                    continue;
                }
                NodeWrapper.ConcreteNodeWrapper cnw = new NodeWrapper.ConcreteNodeWrapper();
                cnw.setObject(dv);
                for (Map.Entry<String, String> ee : props.entrySet()) {
                    String prop = ee.getKey();
                    String value = ee.getValue();
                    if (prop.equals("left")) {
                        cnw.setLeft(Integer.parseInt(value));
                    
                    } else if (prop.equals("top"))
                        cnw.setTop(Integer.parseInt(value));
                    else if (prop.equals("width"))
                        cnw.setPrefWidth(Integer.parseInt(value));
                    else if (prop.equals("height"))
                        cnw.setPrefHeight(Integer.parseInt(value));
                    else if (prop.equals("text")) {
                        if (dv instanceof TextInputControl) {
                            ((TextInputControl)dv).setText(value);
                        } else {
                            ((Labeled)dv).setText(value);
                        }
                    } else if (prop.equals("textsize"))
                        ((Labeled)dv).setFont(Font.font(((Labeled)dv).getFont().getName(), Double.parseDouble(value)));
                    else if (prop.equals("visible")) {
                        dv.setVisible(value.equals("true"));
                    } else if (prop.equals("image")) {
                    }
                }
            }
        }
    });
}
/**
 * Runs myRun and prints any exception instead of letting it escape run on the JavaFX thread.
 */
static abstract class SafeRunnable implements Runnable {
    @Override
    public void run() {
        try {
            myRun();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    abstract void myRun();
}
}
