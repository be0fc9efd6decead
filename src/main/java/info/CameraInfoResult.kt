/*
 * An empty result type for camera info queries.
 */
package info

class CameraInfoResult
