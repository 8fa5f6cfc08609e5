package com.sybase.esp.sdk;

import java.util.List;

/**
 * Interface for select-type SDK event handling.
 *
 * To use the select based event handling, one must:
 * <ol>
 * <li> Obtain a {@link Selector}, e.g. using {@link SDK#createSelector(String)} or {@link SDK#getDefaultSelector()}.</li>
 * <li> Periodically process (perhaps in a separate thread) the {@link #select()} method to receive individual {@link SdkEvent}
 *        objects from the SDK.</li>
 * </ol>
 * This event model is parallel to the {@link Dispatcher}/{@link Updater} model used in
 * {@link SDK.AccessMode#CALLBACK} mode servers.
 *
 * @see Selector#select()
 *
 */
public interface Selector {
    /**
     * Returns a human readable name assigned to this Selector object.
     *
     * @return The name.
     */
    public String getName();

    /**
     * Returns a {@link List} of {@link SdkEvent}-subclass objects that have been added to the {@link Selector} since last time
     * this function was invoked.
     * <p>
     * Calling this function will block until data is added to the {@link Selector}. The items will be listed in the order they have
     * been inserted into the Selector object.
     * <p>
     * Note that calls to {@link #select()} and to callback methods can occur in parallel and that therefore
     * implementations are responsible for ensuring data consistency.
     *
     * @return A list of SDK events, such as {@link ServerEvent}.
     *
     * @throws InterruptedException
     *             If the select() operation is interrupted.
     */
    public List<SdkEvent<?>> select() throws InterruptedException;
}
