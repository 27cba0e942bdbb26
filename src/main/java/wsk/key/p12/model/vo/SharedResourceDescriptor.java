package wsk.key.p12.model.vo;

/**
 * A shared resource is known only by its href (selfHref) and the publication it belongs to.
 */
public class SharedResourceDescriptor extends EntityDescriptor {
}
