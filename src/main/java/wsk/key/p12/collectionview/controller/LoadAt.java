/*
 * Records where a collection should open: a load strategy Type, a collection element id, and
 * optional parent and child targets naming a view or an article. Three constructors cover a plain
 * id load, a load that copies publication and drawer ids out of a CollectionContext, and a
 * sideloading load whose element id is -1. Everything is Serializable so a LoadAt can be stored
 * and restored. Only the element id has a setter; the other fields keep their construction values.
 */
package wsk.key.p12.collectionview.controller;

import java.io.Serializable;
import java.util.ArrayList;

import wsk.key.p12.collectionview.CollectionContext;
import wsk.key.p12.model.Collection;

/**
 * Holds the state describing where the collection should be loaded at.
 */
public class LoadAt implements Serializable {

	/**
	 * A target is a name plus a TargetType; the two subclasses fix the type to VIEW or ARTICLE.
	 */
	public static class Target implements Serializable {

	  public TargetType type;
	  public String name;

	  public Target(TargetType type, String name) {
	    this.type = type;
	    this.name = name;
	  }
	}

	/**
	 * Always of type VIEW, and adds how the collection should open.
	 */
	public static class CollectionTarget extends Target {
	  public CollectionTarget(String name, Collection.OpenTo openTo) {
	    super(TargetType.VIEW, name);
	    this.openTo = openTo;
	  }

	  public Collection.OpenTo openTo;
	}

	/**
	 * Always of type ARTICLE, and adds a fragment string.
	 */
	public static class ArticleTarget extends Target {
	  public ArticleTarget(String name, String fragment) {
	    super(TargetType.ARTICLE, name);
	    this.fragment = fragment;
	  }

	  public String fragment;
	}

	public enum Type {

	  LOAD_VIA_TOP_LEVEL_CONTENT,
	  LOAD_VIA_ELEMENT_ID,
	  LOAD_VIA_FIND_ELEMENT,
	  LOAD_VIA_GET_ENTITY,
	  LOAD_VIA_LOCAL_CACHE,
	  LOAD_VIA_SIDELOADING
	}

  public enum TargetType {
 	  VIEW("view"),
 	  ARTICLE("article");

    /**
     * This field holds the lowercase string; the enum's name() method still returns the constant
     * name such as VIEW.
     */
    public final String name;

    TargetType(final String name) {
      this.name = name;
    }
  }

	/**
	 * Targets, publication id, top-level ids and sideload directories all stay null.
	 */
	public LoadAt(final Type type, final Integer collectionElementId) {
		_type = type;
		_collectionElementId = collectionElementId;
		_parentTarget = null;
		_childTarget = null;

		_publicationId = null;
		_topLevelCollectionElementId = null;
		_topLevelCollectionId = null;
		_sideloadDirs = null;
	}

	public LoadAt(final Type type,
				  final Integer collectionElementId,
				  final Target parentTarget,
				  final Target childTarget,
				  final CollectionContext collectionContext,
				  final ArrayList<String> sideloadDirs) {

		_type = type;
		_collectionElementId = collectionElementId;
		_parentTarget = parentTarget;
		_childTarget = childTarget;

		// With a context, the three ids are read once here, so later changes to the context are
		// not reflected; a null context leaves all three null.
		_publicationId = collectionContext != null ?
				collectionContext.getPublication().getCurrent().getId() :
				null;

		_topLevelCollectionElementId = collectionContext != null ?
			Integer.valueOf(collectionContext.getDrawerCollectionElement().getId()) :
			null;
		_topLevelCollectionId = collectionContext != null ?
			collectionContext.getDrawerCollection().getId() :
			null;
		_sideloadDirs = sideloadDirs;
	}


	public LoadAt(final Type type, final ArrayList<String> sideLoadDirs) {
		_type = type;
		// -1 marks a sideload in place of a real element id.
		_collectionElementId = -1;
		_parentTarget = null;
		_childTarget = null;
		_publicationId = null;
		_topLevelCollectionElementId = null;
		_topLevelCollectionId = null;
		_sideloadDirs = sideLoadDirs;
	}

	public Type getType() {
		return _type;
	}

	public Integer getCollectionElementId() {
		return _collectionElementId;
	}

	public Target getParentTarget() {
		return _parentTarget;
	}

	public Target getChildTarget() {
		return _childTarget;
	}

	public String getPublicationId() {
		return _publicationId;
	}

	public Integer getTopLevelCollectionElementId() {
		return _topLevelCollectionElementId;
	}

	public ArrayList<String> getSideloadDirs() { return _sideloadDirs; }

	private final Type _type;

	/**
	 * -1 when loading via sideloading directories
	 */
	private Integer _collectionElementId;

	private final Target _parentTarget;
	private final Target _childTarget;

	/**
	 * These initializers are overwritten by every constructor.
	 */
	private String _publicationId = null;
	private Integer _topLevelCollectionElementId = null;
	private String _topLevelCollectionId = null;

	/**
	 * The sideloading directories to load from, if any
	 */
	private ArrayList<String> _sideloadDirs = null;

	/**
	 * The only field that can change after construction.
	 */
	public void setCollectionElementId(final Integer collectionElementId) {
		_collectionElementId = collectionElementId;
	}
}
