/*
 * An empty media track format passed to subtitle parser factories.
 */
package media

class TrackFormat
