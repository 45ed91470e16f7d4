/*
 * Builds and shows a modal dialog that asks for an issue description, a destination folder and an
 * optional data-folder flag, then has the collector service write a zip and reports the file name
 * it returns. launch schedules all UI work on the JavaFX application thread, and setupUi lays out
 * the form and wires handlers that read the controls directly when clicked. Saving first sends an
 * analytics event: track adds the OS name and app version, and qtsSend adds the event name and
 * forwards the map to QtsApi, with errors only logged. The stage field is assigned in launch
 * before setupUi runs, and the directory and cancel handlers depend on that.
 */
package com.melvovex.desktop.systeminfocollector;

import com.melvovex.desktop.systeminfocollector.api.QtsApi;
import com.melvovex.desktop.systeminfocollector.service.SystemInfoCollectorService;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;

public class SystemInfoCollectorApp {
    private static final Logger LOG = LoggerFactory.getLogger(SystemInfoCollectorApp.class);
    private static final int SCENE_WIDTH = 580;
    private static final int SCENE_HEIGHT = 540;
    private static final Insets LABEL_INSETS = new Insets(10, 20, 10, 0);
    private static final Insets BUTTON_BOX_INSETS = new Insets(20, 0, 0, 0);
    private static final Insets DIRECTORY_BOX_INSETS = new Insets(0, 0, 0, 0);
    private static final Insets DIRECTORY_BUTTON_INSETS = new Insets(0, 0, 0, 5);
    private static final Insets USER_COMMENTS_INSETS = new Insets(0, 0, 10, 0);
    private static final Insets INCLUDE_DATA_BOX_INSETS = new Insets(0, 0, 20, 0);
    private static final Insets INCLUDE_DATA_CHECKBOX_INSETS = new Insets(0, 0, 0, 5);
    private static final Insets INSTRUCTIONS_LABEL_INSETS = new Insets(0, 0, 20, 0);
    private static final Insets RIGHT_BUTTON_INSET = new Insets(0, 0, 0, 10);
    private static final Insets OUTPUT_MESSAGE_INSETS = new Insets(2, 0, 0, 0);
    private static final Insets LOGO_MARGIN = new Insets(20);
    private static final Insets COPYRIGHT_MARGIN = new Insets(10);
    private static final int DIRECTORY_TEXT_FIELD_WIDTH = 530;
    private static final String TITLE = "System Info Collector";
    private static final double BUTTON_PREF_WIDTH = 100d;
    private static final double DIRECTORY_BUTTON_PREF_WIDTH = 35d;
    private static final double DIRECTORY_BUTTON_PREF_HEIGHT = 27d;
    /**
     * Null until launch's runLater block runs, and replaced on every launch call; the chooser and
     * cancel handlers read it when clicked, so they act on the most recently built dialog.
     */
    private Stage stage;
    private final SystemInfoCollectorService systemInfoCollectorService;
    private final QtsApi qtsApi;
    /**
     * Parameter key under which qtsSend stores the event name; it is put last, so it overrides the
     * same key in any caller data.
     */
    public static final String KEY_EVENT = "en";
    /**
     * Added to every event by track, together with version.
     */
    private final String osName;
    private final String version;

    public SystemInfoCollectorApp(SystemInfoCollectorService systemInfoCollectorService, QtsApi qtsApi,
                                  final String osName, final String version) {
        this.systemInfoCollectorService = systemInfoCollectorService;
        this.qtsApi = qtsApi;
        this.osName = osName;
        this.version = version;
    }

    /**
     * Returns at once; the whole build runs later on the FX thread. showAndWait then keeps that
     * callback waiting until the dialog closes, while JavaFX runs a nested event loop so the
     * dialog's own handlers still fire.
     */
    public void launch(final Stage parentStage) {
        Platform.runLater(() -> {
            final Label outputMessage = new Label();
            final BorderPane container = new BorderPane();
            try {
                stage = new Stage();
                // Copies the parent's icons so the dialog shows the same window icon.
                stage.getIcons().addAll(parentStage.getIcons());
                stage.initOwner(parentStage);
                // APPLICATION_MODAL blocks input to all other windows of the application while
                // this dialog is open.
                stage.initModality(Modality.APPLICATION_MODAL);
                setupUi(container, outputMessage);
                Scene scene = new Scene(container, SCENE_WIDTH, SCENE_HEIGHT, Color.TRANSPARENT);
                // The size is set on the stage before it is shown so the centering below reads
                // real values rather than unset ones.
                stage.setWidth(SCENE_WIDTH);
                stage.setHeight(SCENE_HEIGHT);
                // Center the dialog over the parent window
                double x = parentStage.getX() + parentStage.getWidth() / 2 - stage.getWidth() / 2;
                // Example: parent x=100, width 1000 and dialog width 580 give x = 100 + 500 - 290
                // = 310; y works the same way with the heights.
                double y = parentStage.getY() + parentStage.getHeight() / 2 - stage.getHeight() / 2;
                stage.setX(x);
                stage.setY(y);
                stage.setTitle(TITLE);
                // getStylesheet throws a NullPointerException if the resource is missing, and the
                // catch below logs it.
                scene.getStylesheets().setAll(getStylesheet());
                stage.setScene(scene);
                stage.setResizable(false);
                outputMessage.requestFocus();
                stage.showAndWait();
            } catch (Exception ex) {
                // Any failure during setup, including a missing stylesheet or logo resource, is
                // logged, as the stage holding this label may never have been shown.
                LOG.error("Failed to show the System Info Collector.", ex);
                outputMessage.setText(ex.getMessage());
            }
        });
    }

    /**
     * outputMessage comes from launch so the same label can show either the save result or a setup
     * error. Form rows appear top to bottom in the order they are added to formPane: instructions,
     * issue label, text area, include-data row, folder label, folder row, message, buttons.
     */
    private void setupUi(BorderPane container, final Label outputMessage) {
        container.getStyleClass().add("SystemInfoCollector");
        String instructionsText1 = "If you encountered an issue with the app, allow this tool to gather the logs of your app for our investigation. \n\n";
        String instructionsText2 = "Send us the zip file at ";
        String supportEmailText = "support@helpdesk.example";
        String instructionsText3 = " after saving it in your PC.";
        // A missing logo resource makes getLogo return null, so toExternalForm throws here and
        // launch's catch handles it.
        ImageView imageView = new ImageView(new Image(getLogo().toExternalForm()));
        container.setTop(imageView);
        BorderPane.setAlignment(imageView, Pos.CENTER);
        BorderPane.setMargin(imageView, LOGO_MARGIN);
        Text instructions1 = new Text(instructionsText1);
        Text instructions2 = new Text(instructionsText2);
        Text supportEmail = new Text(supportEmailText);
        Text instructions3 = new Text(instructionsText3);
        TextFlow instructions = new TextFlow();
        supportEmail.getStyleClass().add("SystemInfoCollector-supportEmail");
        instructions1.getStyleClass().addAll("SystemInfoCollector-text");
        instructions2.getStyleClass().addAll("SystemInfoCollector-text");
        instructions3.getStyleClass().addAll("SystemInfoCollector-text");
        supportEmail.getStyleClass().addAll("SystemInfoCollector-text");
        // A TextFlow keeps the separately styled support address inline with the sentence around
        // it.
        instructions.getChildren().addAll(instructions1, instructions2, supportEmail, instructions3);
        instructions.getStyleClass().add("SystemInfoCollector-instructions");
        VBox.setMargin(instructions, INSTRUCTIONS_LABEL_INSETS);
        VBox formPane = new VBox();
        formPane.getChildren().addAll(instructions);
        HBox includeDataBox = new HBox();
        Label includeDataLabel = new Label("Include Data Folder (optional)");
        CheckBox includeDataCheckBox = new CheckBox();
        HBox.setMargin(includeDataCheckBox, INCLUDE_DATA_CHECKBOX_INSETS);
        includeDataBox.getChildren().addAll(includeDataLabel, includeDataCheckBox);
        VBox.setMargin(includeDataBox, INCLUDE_DATA_BOX_INSETS);

        HBox buttonBox = new HBox();
        Button save = new Button("SAVE");
        Button cancel = new Button("CANCEL");
        save.getStyleClass().add("SystemInfoCollector-button-Y");
        HBox.setMargin(save, RIGHT_BUTTON_INSET);
        // Cancel is added first so Save sits at the right end; RIGHT_BUTTON_INSET puts a 10-pixel
        // gap to Save's left.
        buttonBox.getChildren().addAll(cancel, save);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        VBox.setMargin(buttonBox, BUTTON_BOX_INSETS);

        Label userCommentsLabel = new Label("Issue");
        userCommentsLabel.getStyleClass().add("SystemInfoCollector-user-comments");
        VBox.setMargin(userCommentsLabel, USER_COMMENTS_INSETS);

        TextArea userCommentsTextArea = new TextArea();
        userCommentsTextArea.getStyleClass().add("SystemInfoCollector-user-comments");
        String prompt = "Describe the issue you encountered. Please specify your OS name and version, include the Project ID if applicable.";
        userCommentsTextArea.setPromptText(prompt);
        userCommentsTextArea.setWrapText(true);
        VBox.setMargin(userCommentsTextArea, USER_COMMENTS_INSETS);

        Label directoryLabel = new Label("Destination Folder");
        directoryLabel.getStyleClass().add("SystemInfoCollector-directory");
        VBox.setMargin(directoryLabel, LABEL_INSETS);

        HBox directoryBox = new HBox();
        Button directoryButton = new Button("...");
        directoryButton.getStyleClass().add("SystemInfoCollector-browse");
        TextField directoryTextField = new TextField();
        // Disabled so the path cannot be typed; it can only come from the chooser handler below.
        directoryTextField.setDisable(true);
        directoryTextField.setPrefWidth(DIRECTORY_TEXT_FIELD_WIDTH);

        HBox.setMargin(directoryButton, DIRECTORY_BUTTON_INSETS);
        directoryBox.getChildren().addAll(directoryTextField, directoryButton);
        VBox.setMargin(directoryBox, DIRECTORY_BOX_INSETS);

        directoryButton.setPadding(Insets.EMPTY);
        directoryButton.setPrefWidth(DIRECTORY_BUTTON_PREF_WIDTH);
        directoryButton.setPrefHeight(DIRECTORY_BUTTON_PREF_HEIGHT);
        directoryButton.setOnAction(e -> {
            DirectoryChooser directoryChooser = new DirectoryChooser();
            File selectedDirectory = directoryChooser.showDialog(stage);
            // A cancelled chooser returns null, and clearing the field then disables Save through
            // the binding below.
            if (selectedDirectory == null) {
                directoryTextField.setText("");
            } else {
                directoryTextField.setText(selectedDirectory.getAbsolutePath());
            }
        });
        outputMessage.getStyleClass().add("SystemInfoCollector-output-message");
        outputMessage.setWrapText(true);
        VBox.setMargin(outputMessage, OUTPUT_MESSAGE_INSETS);
        formPane.getChildren()
                .addAll(userCommentsLabel, userCommentsTextArea, includeDataBox, directoryLabel, directoryBox,
                        outputMessage, buttonBox);
        container.setCenter(formPane);

        // Save is enabled only while both the issue text and the folder path are non-empty; text
        // made only of spaces still counts as non-empty.
        BooleanBinding saveDisabled = userCommentsTextArea.textProperty().isEmpty()
                .or(directoryTextField.textProperty().isEmpty());
        save.disableProperty().bind(saveDisabled);
        // Tracking fires before collection. collectSystemInformation returns its file name
        // synchronously on the FX thread, so the dialog stays unresponsive until the zip is
        // written.
        save.setOnAction(e -> {
            Map<String, String> data = new HashMap<>();
            // Caller-supplied event detail; track adds the OS name and version to this same map.
            data.put("label", "info_saved");
            track("system_info_collector", data);

            boolean includeData = includeDataCheckBox.isSelected();
            String outputZipfilename = systemInfoCollectorService
                    .collectSystemInformation(directoryTextField.getText(), includeData,
                            userCommentsTextArea.getText());
            outputMessage.setText("Zip file produced: " + outputZipfilename);
        });
        cancel.setOnAction(e -> {
            // runLater closes the stage after the current action event has finished being handled.
            Platform.runLater(() -> stage.close());
        });
        save.setPrefWidth(BUTTON_PREF_WIDTH);
        cancel.setPrefWidth(BUTTON_PREF_WIDTH);
        Label copyright = new Label("© 2017 Acme Widgets Co.");
        copyright.getStyleClass().add("SystemInfoCollector-copyright");
        BorderPane.setMargin(copyright, COPYRIGHT_MARGIN);
        BorderPane.setAlignment(copyright, Pos.CENTER);
        container.setBottom(copyright);
    }

    private String getStylesheet() {
        // getResource returns null for a missing resource, so toExternalForm then throws a
        // NullPointerException.
        return getClass().getClassLoader().getResource("stylesheets/system-info-collector.css").toExternalForm();
    }

    private URL getLogo() {
        return getClass().getClassLoader().getResource("img/fl-logo.png");
    }

    /**
     * A non-empty map from the caller is modified in place; an empty one is replaced with a new
     * map. An existing os_name or app_version key is overwritten.
     */
    private void track(String eventName, Map<String, String> data) {
        if (data.isEmpty())
            data = new HashMap<>();
        data.put("os_name", osName);
        // String.format turns a null version into the text "null", whereas a null osName is stored
        // as null.
        data.put("app_version", String.format("%s", version));

        // Fire-and-forget: completion and items are ignored, and an error is only logged as a
        // warning, so a failed send never reaches the user or stops the save.
        qtsSend(eventName, data)
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LOG.warn("Failed to send qts event.", e);
                    }

                    @Override
                    public void onNext(Void aVoid) {

                    }
                });
    }

    /**
     * Copies data into a new map so the event key can be added without changing the caller's map.
     */
    private Observable<Void> qtsSend(String eventName, Map<String, String> data) {
        Map<String, String> params = new HashMap<>();
        params.putAll(data);
        params.put(KEY_EVENT, eventName);

        // Observable.create is lazy: qtsApi.track is called only when something subscribes, and
        // again on each new subscription.
        return Observable
                .create(subscriber -> qtsApi.track(params)
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        subscriber.onError(e);
                    }

                    @Override
                    public void onNext(Void response) {
                    }
                }));
    }
}
