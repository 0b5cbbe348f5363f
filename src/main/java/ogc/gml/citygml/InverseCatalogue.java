package ogc.gml.citygml;

import solbelor.registry.Registerable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * This class is a weakly referenced catalogue of citygml surfaces.
 */
public class InverseCatalogue {

    /**
     * Keys are held weakly, so an entry disappears once no other reference to its URI object
     * exists.
     */
    private Map<URI, List<CitygmlAbstractSurfaceData>> catalogue = new WeakHashMap<URI, List<CitygmlAbstractSurfaceData>>();

    /**
     * Adds the given surfaceData as a reference to the targetURI to the catalogue.
     * 
     * @param targetURI
     *            the uri of the target, to which this objects refers
     * @param surfaceData
     *            the surface data which refers to the target
     */
    public void addReference(URI targetURI, CitygmlAbstractSurfaceData surfaceData) {
        // Several surface data objects may refer to the same target; they are appended to one list
        // in insertion order, and duplicates are kept.
        if (catalogue.containsKey(targetURI)) {

            catalogue.get(targetURI).add(surfaceData);

        }
        else {

            List<CitygmlAbstractSurfaceData> surfaceDataList = new LinkedList<CitygmlAbstractSurfaceData>();
            surfaceDataList.add(surfaceData);
            catalogue.put(targetURI, surfaceDataList);

        }
    }

    /**
     * Adds the given surfaceData as a reference to the key URI of the given target.
     * 
     * @param target
     *            the registered target element
     * @param surfaceData
     *            the surface data which refers to the target
     */
    public void addReference(Registerable target, CitygmlAbstractSurfaceData surfaceData) {
        // A target whose key URI cannot be built is skipped after printing the exception.
        try {
            addReference(target.getKeyURI(), surfaceData);
        }
        catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Return the list of all surface datas refering to the given target.
     * 
     * If the returned list is not empty the given URI is the uri of a citygml element and all surfaces contained in
     * the returned list of surface datas appropriates this object (by all or some of its surfaces).
     * 
     * @param targetURI
     *            the URI of the object to inquire for appropiating datas
     * @return a list of CitygmlAbstractSurfaceData objects which refere to the given URI
     */
    public List<CitygmlAbstractSurfaceData> getReferingSurfaceDatas(URI targetURI) {
        // Returns null rather than an empty list when no surface data refers to the target.
        return catalogue.get(targetURI);
    }

}
