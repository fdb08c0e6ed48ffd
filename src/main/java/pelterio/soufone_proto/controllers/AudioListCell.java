package pelterio.soufone_proto.controllers;

import java.io.IOException;
import java.util.List;
import java.util.function.Supplier;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

import pelterio.soufone_proto.database.dao.AudioDAO;
import pelterio.soufone_proto.database.models.Audio;

/**
 * A ListCell that loads AudioItem.fxml once per cell and reuses the same root and controller for
 * every item it shows.
 */
public class AudioListCell extends ListCell<Audio> {

    private final HBox root;
    private final AudioItemController controller;
    private final AudioDAO audioDAO;
    private Integer lastAudioId;

    public AudioListCell(AudioDAO audioDAO, boolean isFavoritesPage, Supplier<List<Audio>> contextSupplier) {
        this.audioDAO = audioDAO;

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/pelterio/soufone_proto/AudioItem.fxml"));
            root = loader.load();
            controller = loader.getController();
            controller.setContextProvider(contextSupplier);

            if (isFavoritesPage) {
                // On the favorites page, unfavoriting a row removes its item from the backing
                // list.
                controller.setOnUnfavorited(() -> {
                    Audio currentItem = getItem();
                    if (currentItem != null) getListView().getItems().remove(currentItem);
                });
            }

        } catch (IOException e) {
            throw new RuntimeException("Failed to load AudioItem.fxml", e);
        }
    }

    public void unbind() {
        if (controller != null) {
            controller.unbind();
        }
    }

    @Override
    protected void updateItem(Audio item, boolean empty) {
        super.updateItem(item, empty);

        // Empty cells release their controller's listeners, so a recycled or idle cell holds no
        // service registrations.
        if (empty || item == null) {
            lastAudioId = null;
            setGraphic(null);
            if (controller != null) {
                controller.unbind();
            }
        } else {
            // The row is rebound only when the audio id changes, so repeated updates for the same
            // item skip reloading the cover and listeners. The context index is refreshed only on
            // that rebind.
            if (!item.getId().equals(lastAudioId)) {
                controller.setContextIndex(getIndex());
                controller.setAudio(item, audioDAO);
                lastAudioId = item.getId();
            }
            setGraphic(root);
        }
    }
}
