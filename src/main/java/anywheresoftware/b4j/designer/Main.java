/*
 * JavaFX entry point that sets up the FxBA runtime, turns off LCD text and sets the density from
 * the primary screen's DPI. It then opens the designer window on the port given as the first raw
 * argument.
 */
package anywheresoftware.b4j.designer;

import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4j.objects.FxBA;

import javafx.application.Application;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class Main extends Application{
    
    public static final boolean cloud = false;
    public static void main(String[] args) {
        launch(args);
    }

    public DesignerViewManager dvm;

    @Override
    public void start(Stage primaryStage) throws Exception {
        new FxBA(getClass().getPackage().toString(), "", null);
        System.setProperty("prism.lcdtext", "false");
        FxBA.application = this;
        Common.setDensity(Screen.getPrimary().getDpi());
        // A missing or non-numeric first argument makes start throw.
        dvm = new DesignerViewManager(Integer.parseInt(getParameters().getRaw().get(0)));
    }

}
