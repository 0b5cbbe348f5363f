/*
 * Builds the Java 3D content of one GML document inside a VisualWorld. setGml walks the document
 * tree and visualizes each Visualizable that is not yet visible, then adds the resulting nodes
 * under the geometry root. It then sets the bounds and the ground, applies appearances from the
 * world's portrayal catalogue and registers the scene with the world. The showCreatedFeature
 * methods add one feature's nodes later by detaching the geometry group, filling it and
 * reattaching it to its old parent. A static counter tracks progress for getTrackingDescription.
 */
package solbelor.portrayal;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Node;

import ogc.gml.Document;
import ogc.gml.Gml;
import ogc.gml.GmlFeature;
import ogc.gml.GmlPoint;
import ogc.gml.GmlProperty;
import ogc.gml.NodeElement;
import ogc.gml.Visualizable;

/** contains one geometry set */
public class GmlScene3d 
extends VisualScene3d
implements Serializable
{
	private static final long serialVersionUID = -7782899720245365924L;
	private Document gml;
	/**
	 * Static, so it is shared by every scene; the constructor and setGml reset it to zero.
	 */
	private static int trackingCounter;

	/**
	 * @param world the world in which the scene 3d is embedded. Must not be null
	 */
	public GmlScene3d( VisualWorld world ) 
	throws Exception
	{
		super( world );
		trackingCounter = 0;
	}

	public Document getGml() 
	{
		return gml;
	}
	
	/**
	 * Unlike setGml, adds no geometry nodes: it sets bounds and ground, registers the scene and
	 * applies appearances after registering rather than before.
	 */
	public void setGml2( Document gml ) 
	throws IllegalAccessException, Exception
	{
		 this.gml = gml;
		 createBoundingBox();
		 createGround();
		 try
		 {
			 // Raised before and after addScene so the tracking text shows which step was reached;
			 // a failing addScene is only printed.
			 trackingCounter++;
			 getWorld().addScene( this );
			 trackingCounter++;
		 }
		 catch( Exception e )
		 {
			 e.printStackTrace();
		 }
		 
		 if( gml.getRoot()!= null )
		 {
			 ( ( GmlFeature ) gml.getRoot() ).forceLastAppearance( getWorld().getPortrayalCatalogue() );
			 ( ( GmlFeature ) gml.getRoot() ).forceIndividualAppearance();			 
		 }		 
	}
	
	@Override
	public void createBoundingBox()
	{
		float bounds[];

		// The first six floats of the root feature's getBCube go into the box as doubles, in
		// order; without a cube, or with a root that is not a feature, the superclass computes the
		// box.
		if( gml.getRoot() instanceof GmlFeature )
		{
			if( ( bounds = ( ( GmlFeature ) gml.getRoot() ).getBCube() )!= null )
				super.setBoundingBox( new double[]{ bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5] } );
			else
				super.createBoundingBox();
		}
		else
			super.createBoundingBox();
	}	
	
	public void setGml( Document gml ) 
	throws IllegalAccessException, Exception
	{
		 this.gml = gml;
		 
		 BranchGroup shapeGroup = getGeometryRoot();
		 trackingCounter = 0;
		 
	     LinkedList<Node> nodes = new LinkedList<Node>();
	     // Starts from the document's direct children; all nodes are collected first and then
	     // attached, with one counter step per node.
	     collectSceneObjects( gml.getChildren(), nodes );
	     Iterator<Node> iter = nodes.iterator();
	     while( iter.hasNext() )
	     {
	    	 shapeGroup.addChild( iter.next() );
	    	 trackingCounter++;
	     }
	     
	     createBoundingBox();
	     createGround();

		 if( gml.getRoot() instanceof GmlFeature )
		 {
			 ( ( GmlFeature ) gml.getRoot() ).forceLastAppearance( getWorld().getPortrayalCatalogue() );
			 ( ( GmlFeature ) gml.getRoot() ).forceIndividualAppearance();
		 }
	     
		 try
		 {
			 trackingCounter++;			 
			 getWorld().addScene( this );
			 trackingCounter++;			 
		 }
		 catch( Exception e )
		 {
			 e.printStackTrace();
		 }		 
	}
	
	/** show a object previously invisible which is now in part of the scene */
	public void showCreatedFeature( GmlFeature feature )
	throws IllegalAccessException
	{
		 BranchGroup shapeGroup = getGeometryRoot();
		 Group parent = ( Group ) shapeGroup.getParent();
		 LinkedList<Node> nodes = new LinkedList<Node>();
		 collectSceneObjects( feature.getChildren(), nodes );
		 Iterator<Node> iter = nodes.iterator();
		 // Detaching makes the group no longer live, so children can be added to it under Java
		 // 3D's rules; the saved parent takes it back afterwards.
		 shapeGroup.detach();
		 while( iter.hasNext() )
			 shapeGroup.addChild( iter.next() );
	   
		 createBoundingBox();
		 createGround();
		 // The ground plane is recreated but left hidden.
		 showGroundPlane( false );
		 	 
		 parent.addChild( shapeGroup );
		 try
		 {
		   	// An appearance failure is printed and does not undo the added geometry.
		   	feature.forceIndividualAppearance();
		 }
		 catch( Exception e )
		 {
			 e.printStackTrace();
		 }		 
	}

	/** show a object previously invisible which is now in part of the scene */
	public void unprotectedShowCreatedFeature( GmlFeature feature )
	throws IllegalAccessException
	{
		 BranchGroup shapeGroup = getGeometryRoot();
		 Group parent = ( Group ) shapeGroup.getParent();
		 LinkedList<Node> nodes = new LinkedList<Node>();
		 // Unlike showCreatedFeature, nodes of already visible children are collected too.
		 unprotectedCollectSceneObjects( feature.getChildren(), nodes );
		 Iterator<Node> iter = nodes.iterator();
		 shapeGroup.detach();
		 while( iter.hasNext() )
			 shapeGroup.addChild( iter.next() );
	   
		 createBoundingBox();
		 createGround();
		 showGroundPlane( false );
		 
		 parent.addChild( shapeGroup );
		 try
		 {
		   	feature.forceIndividualAppearance();
		 }
		 catch( Exception e )
		 {
			 e.printStackTrace();
		 }		 
	}	
	
	/** collects the scene nodes of the children, including the nodes of already visible objects */
	private void unprotectedCollectSceneObjects( Iterator children, LinkedList<Node> collection )
	{
	     if( children== null )
	    	 return;
	     
	     Object child;
	     Node shape3d;
	     PortrayalCatalogue catalogue = getWorld().getPortrayalCatalogue();
	     while( children.hasNext() )
	     {
	    	 child = children.next();
	    	 if( child instanceof Visualizable )
	    	 {
	    		 try
	    		 {
	    			 // Invisible children are visualized into a new node; visible ones give the
	    			 // node they already have.
	    			 shape3d = ( !( ( Visualizable ) child ).isVisible() )? ( (Visualizable) child ).visualize( this ) : ( ( Visualizable ) child ).getJ3DNode();
	    			 // Without a node, a child that is not a point is descended into so its own
	    			 // children can still supply geometry; a point without a node is skipped.
	    			 if( shape3d == null )
	    			 {
	    				 if( !( ( Visualizable ) child instanceof GmlPoint ))
	    					 unprotectedCollectSceneObjects( ( ( NodeElement ) child ).getChildren(), collection );
	    				 
	    				 continue;
	    			 }
	    	  			 
	    			 // Each node is added only once, even when it is reached along several paths.
	    			 if( !collection.contains( shape3d )) 
	    				 collection.add( shape3d );
	    			 
		    		 shape3d = null;
	    		 }
	    		 catch( Exception e )
	    		 {
	    			 e.printStackTrace();
	    		 }
	    	 }
	    	 else
	    	 {
	    		 // Non-visualizable GML elements are walked into, after a default portrayal is
	    		 // made for any feature under its local name.
	    		 if( child instanceof Gml )
	    		 {
		    		 if( child instanceof GmlFeature )
		    		 	catalogue.generatePortrayal( ( ( Gml ) child ).getLocalName() );
		    		 
		    		 unprotectedCollectSceneObjects( ( ( Gml ) child ).getChildren(), collection );
	    		 }
	    		 
	    		 if( child instanceof GmlProperty )
	    		 {
	    			 try
	    			 {
		    	    	 // A link property is resolved instead of being walked, so the linked
		    	    	 // content adds no nodes in this pass.
		    	    	 if( ( ( GmlProperty ) child ).isLink() )
		    	    		( ( GmlProperty ) child ).realizeLink();
		    	    	 else
		    	    		 unprotectedCollectSceneObjects( ( ( GmlProperty ) child ).getChildren(), collection );
	    			 }
	    			 catch( Exception e )
	    			 {
	    				 e.printStackTrace();
	    			 }
	    		 }
	    	 }
	     }		 
	}
	
	private void collectSceneObjects( Iterator children, LinkedList<Node> collection )
	{
	     if( children== null )
	    	 return;
	     
	     Object child;
	     Node shape3d;
	     PortrayalCatalogue catalogue = getWorld().getPortrayalCatalogue();
	     while( children.hasNext() )
	     {
	    	 child = children.next();
	    	 if( child instanceof Visualizable )
	    	 {
	    		 try
	    		 {
	    			 // Only invisible children are visualized and collected; a visible child adds
	    			 // nothing, and its subtree is not walked.
	    			 if( !( ( Visualizable ) child ).isVisible() )
	    			 {	    				 
		    			 if(( shape3d = ( ( Visualizable ) child ).visualize( this ))== null )
		    			 {
		    				 if( !( ( Visualizable ) child instanceof GmlPoint ))
		    					 collectSceneObjects( ( ( NodeElement ) child ).getChildren(), collection );
		      				 
		    				 continue;
		    			 }
			    		 
	    				 collection.add( shape3d );
	    			 }
	    			 
		    		 shape3d = null;
	    		 }
	    		 catch( Exception e )
	    		 {
	    			 // A failing child is printed, and the walk goes on with the next sibling.
	    			 e.printStackTrace();
	    		 }
	    	 }
	    	 else
	    	 {
	    		 if( child instanceof Gml )
	    		 {
		    		 if( child instanceof GmlFeature )
		    		 	catalogue.generatePortrayal( ( ( Gml ) child ).getLocalName() );
		    		 
		    		 collectSceneObjects( ( ( Gml ) child ).getChildren(), collection );
	    		 }
	    		 else if( child instanceof GmlProperty )
	    		 {
	    			 try
	    			 {
		    	    	 if( ( ( GmlProperty ) child ).isLink() )
		    	    		( ( GmlProperty ) child ).realizeLink();
		    	    	 else
		    	    		 collectSceneObjects( ( ( GmlProperty ) child ).getChildren(), collection );
	    			 }
	    			 catch( Exception e )
	    			 {
	    				 e.printStackTrace();
	    			 }
	    		 }
	    	 }
	     }		 
	}
	
	@Override
	/** @return the filename */
	public String getId()
	{
		// The scene's id is the document's file name.
		return gml.getFilename();
	}
	
	public static String getTrackingDescription()
	{
		// Example: after setGml attaches 3 nodes and registers the scene, the counter runs 0 to 3,
		// then 4 and 5 around addScene, giving "creating scene node [5]".
		return "creating scene node [" + trackingCounter + "]";
	}
}
