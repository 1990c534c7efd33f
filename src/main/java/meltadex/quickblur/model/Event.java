/*
 * String constants naming app events, from model setup through processing, tool clicks, sharing,
 * saving and errors. The class has no behaviour. Several values differ from their field names, for
 * example MODEL_INITIALIZED_EVENT is model_successfully_initialized, so search by value when
 * tracing where an event appears.
 */
package meltadex.quickblur.model;

public class Event {
    public final static String MODEL_INITIALIZED_EVENT = "model_successfully_initialized";
    public final static String NOT_FOUND_PEOPLE_EVENT = "model_could_not_find";
    public final static String START_PROCESSING_EVENT = "start_processing";
    public final static String SHOW_IMAGE_EVENT = "image_showed_in_gallery";
    public final static String PROCESSING_FINISHED_EVENT = "processing_finished";
    public final static String EFFECTS_CLICK_EVENT = "effects_click_event";
    public final static String BLUR_CLICK_EVENT = "blur_click_event";
    public final static String BRUSH_CLICK_EVENT = "brush_click_event";
    public final static String BACKGROUND_CLICK_EVENT = "background_click_event";
    public final static String SHARE_PHOTO_EVENT = "shared_photo";
    public final static String SAVED_PHOTO_EVENT = "saved_photo";
    public final static String USER_BACK_TO_SELECT_EVENT = "user_back_to_select_event";
    public final static String SOMETHING_WENT_WRONG_EVENT = "something_went_wrong";
}
