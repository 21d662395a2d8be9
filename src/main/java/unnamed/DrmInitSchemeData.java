package unnamed;

/** Marks the scheme data of a DRM initialization. */
public interface DrmInitSchemeData {
}
