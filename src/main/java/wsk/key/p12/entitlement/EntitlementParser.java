/*
 * Turns JSON bodies from entitlement calls into response objects, in two styles. The device,
 * entitlement and details parsers walk Jackson tokens from the injected JsonFactory and hand the
 * parser to parseEntitlement or parseAssociatedDevice, which each consume one object and return.
 * The integrators, preview, offers, visibility and error parsers read a whole tree and use path(),
 * so absent keys yield null, false, 0 or empty iteration. Most public methods end with
 * throwIfMissingFields, and the details and visibility parsers add their own checks that raise
 * IOException.
 */
package wsk.key.p12.entitlement;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.entitlement.EntitlementResponse.AssociatedDevice;
import wsk.key.p12.entitlement.IntegratorsResponse.Integrator;

/**
 * There is one instance per object graph. _jsonFactory is filled by injection after the
 * constructor runs, so the token-walking methods need a fully injected instance, while the
 * tree-based ones only need the ObjectMapper made in the constructor.
 */
@Singleton
public class EntitlementParser {

    @Inject JsonFactory _jsonFactory;

    private ObjectMapper _objectMapper;

    @Inject
    public EntitlementParser() {
        _objectMapper = new ObjectMapper();
    }

    /**
     * Expects the body to be one JSON object. The first nextToken consumes START_OBJECT, then each
     * pass reads a field name and steps onto its value. Unknown fields are logged and passed over
     * with skipChildren, which jumps past a nested object or array and leaves a scalar token where
     * it is.
     */
    public EntitlementResponse parseEntitlementResponse(InputStream responseBody) throws IOException {
        EntitlementResponse entitlementResponse = new EntitlementResponse();
        JsonParser jp = _jsonFactory.createParser(responseBody);
        jp.nextToken(); // Get START_OBJECT
        while(jp.nextToken() != JsonToken.END_OBJECT) { // Get fieldName or END_OBJECT
            String fieldName = jp.getCurrentName();

            jp.nextToken(); // Move to value or Start_Object or START_ARRAY
            if ("deviceTicket".equals(fieldName)) {
                entitlementResponse.deviceTicket = jp.getText();
            } else if ("associatedDevices".equals(fieldName)) {   // associatedDevices
                // Advance to START_OBJECT, then while there are more AssociatedDevice objects
                while (jp.nextToken() == JsonToken.START_OBJECT) {
                    // parseAssociatedDevice reads from just after START_OBJECT up to its
                    // END_OBJECT, so the loop's next nextToken sees either another START_OBJECT or
                    // END_ARRAY, which ends the loop.
                    entitlementResponse.associatedDevices.add(parseAssociatedDevice(jp));
                }
            } else {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement response field '%s'.", fieldName);
                jp.skipChildren();
            }
        }

        // Rejects a missing or empty deviceTicket; associatedDevices may stay empty.
        throwIfMissingFields(entitlementResponse);

        return entitlementResponse;
    }

    /**
     * Uses the same token walk as parseEntitlementResponse. The result is rejected unless deviceId
     * and deviceTicket are both non-empty, and deviceId is checked first.
     */
    public RegisterDeviceResponse parseRegisterDeviceResponse(InputStream responseBody) throws IOException {
        RegisterDeviceResponse deviceResponse = new RegisterDeviceResponse();
        JsonParser jp = _jsonFactory.createParser(responseBody);
        jp.nextToken(); // Get START_OBJECT
        while(jp.nextToken() != JsonToken.END_OBJECT) { // Get fieldName or END_OBJECT
            String fieldName = jp.getCurrentName();

            jp.nextToken(); // Move to value or Start_Object or START_ARRAY
            if ("deviceTicket".equals(fieldName)) {
                deviceResponse.deviceTicket = jp.getText();
            } else if ("deviceId".equals(fieldName)) {
                deviceResponse.deviceId = jp.getText();
            } else {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized register device response field '%s'.", fieldName);
                jp.skipChildren();
            }
        }

        throwIfMissingFields(deviceResponse);

        return deviceResponse;
    }

    /**
     * Parses from the raw string, and later copies that exact string onto each descriptor as its
     * accessTicket.
     */
    public EntitlementDetailsResponse parseEntitlementDetailsResponse(String responseBody, String signature, String signingKeyId) throws IOException {
        EntitlementDetailsResponse entitlementsResponse = new EntitlementDetailsResponse();
        // Taken before parsing, and every descriptor gets this same value.
        long currentTime = System.currentTimeMillis();
        JsonParser jp = _jsonFactory.createParser(responseBody);
        // -1 marks the duration as unseen, so a body without duration, or with a negative one,
        // fails the check below.
        long duration = -1;

        jp.nextToken(); // Get START_OBJECT
        while (jp.nextToken() != JsonToken.END_OBJECT) { // Get fieldName or END_OBJECT
            String fieldName = jp.getCurrentName();

            jp.nextToken(); // Move to value or Start_Object or START_ARRAY
            if ("deviceTicket".equals(fieldName)) {
                entitlementsResponse.deviceTicket = jp.getText();
            } else if ("associatedDevices".equals(fieldName)) {   // associatedDevices
                // Advance to START_OBJECT, then while there are more AssociatedDevice objects
                while (jp.nextToken() == JsonToken.START_OBJECT) {
                    entitlementsResponse.associatedDevices.add(parseAssociatedDevice(jp));
                }
            } else if ("entitlements".equals(fieldName)) {
                // Advance to START_OBJECT, then while there are more Entitlement objects
                while (jp.nextToken() == JsonToken.START_OBJECT) {
                    entitlementsResponse.entitlements.add(parseEntitlement(jp));
                }
            } else if ("duration".equals(fieldName)) {
                // getLongValue throws a parse exception, which is an IOException, when the value
                // is not numeric.
                duration = jp.getLongValue();
            } else if ("expires".equals(fieldName)) {
                // Known field, not used here
                jp.skipChildren();
            } else {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement details response field '%s'.", fieldName);
                jp.skipChildren();
            }
        }

        // Signature, key id and duration are checked only after the whole body has been read, so
        // malformed JSON surfaces first as a Jackson parse error.
        if (Strings.isNullOrEmpty(signature)) {
            throw new IOException("No signature");
        }

        if (Strings.isNullOrEmpty(signingKeyId)) {
            throw new IOException("No signingKeyId");
        }

        if (duration < 0) {
            throw new IOException("No duration");
        }


        throwIfMissingFields(entitlementsResponse);

        // Populate each EntitlementDescriptor with values that are not part of the entitlement objects themselves
        for(EntitlementDescriptor entitlement : entitlementsResponse.entitlements) {
            // Every descriptor receives the same values. For example, duration 3600 with two
            // entitlements gives both descriptors duration 3600, the same timeStamp and the full
            // body as accessTicket.
            entitlement.accessTicket = responseBody;
            entitlement.duration = duration;
            entitlement.timeStamp = currentTime;
            entitlement.signature = signature;
            entitlement.signingKeyId = signingKeyId;
        }

        return entitlementsResponse;
    }

    /**
     * In the tree read, absent deviceTicket or recommendedIntegrator become null, and absent
     * arrays or objects give an empty list or map. IntegratorsResponse extends
     * EntitlementResponse, so throwIfMissingFields still requires a deviceTicket.
     */
    public IntegratorsResponse parseIntegratorsResponse(InputStream responseBody) throws IOException {
        IntegratorsResponse integratorsResponse = new IntegratorsResponse();
        JsonNode rootNode = _objectMapper.readTree(responseBody);

        integratorsResponse.deviceTicket = rootNode.path("deviceTicket").textValue();
        integratorsResponse.associatedDevices = parseAssociatedDevices(rootNode.path("associatedDevices"));
        integratorsResponse.recommendedIntegrator = rootNode.path("recommendedIntegrator").textValue();
        integratorsResponse.integrators = parseIntegrators(rootNode.path("integrators"));

        throwIfMissingFields(integratorsResponse);

        return integratorsResponse;
    }

    /**
     * The previewInfo fields are read only when enabled is true. A missing previewInfo or enabled
     * reads as false, which leaves the other preview fields at their defaults.
     */
    public ArticlePreviewResponse parseArticlePreviewResponse(InputStream responseBody) throws IOException {
        ArticlePreviewResponse previewResponse = new ArticlePreviewResponse();
        JsonNode rootNode = _objectMapper.readTree(responseBody);

        previewResponse.deviceTicket = rootNode.path("deviceTicket").textValue();
        previewResponse.associatedDevices = parseAssociatedDevices(rootNode.path("associatedDevices"));

        JsonNode previewNode = rootNode.path("previewInfo");
        previewResponse.enabled = previewNode.path("enabled").booleanValue();
        if (previewResponse.enabled) {
            previewResponse.period = previewNode.path("period").textValue();
            previewResponse.threshold = previewNode.path("threshold").intValue();
            previewResponse.nextPeriodStart = previewNode.path("nextPeriodStart").longValue();
            previewResponse.remainingPreviews = previewNode.path("remainingPreviews").intValue();

            for (JsonNode node : previewNode.path("consumedPreviews")) {
                // A non-text element adds null, since textValue returns null for non-text nodes.
                previewResponse.consumedPreviews.add(node.textValue());
            }
        }

        throwIfMissingFields(previewResponse);

        return previewResponse;
    }

    /**
     * Builds offers from metadata first, one per field name, then merges the offers array into
     * that list. This order lets product entries update metadata offers instead of duplicating
     * them. No missing-field check runs on this response.
     */
    public OffersResponse parseOffersResponse(InputStream responseBody) throws IOException {
        OffersResponse offersResponse = new OffersResponse();
        JsonNode rootNode =  _objectMapper.readTree(responseBody);

        offersResponse.deviceTicket = rootNode.path("deviceTicket").textValue();
        offersResponse.associatedDevices = parseAssociatedDevices(rootNode.path("associatedDevices"));
        offersResponse.offers = parseMetaData(rootNode.path("metadata"));
        parseOffers(offersResponse.offers, rootNode.path("offers"));

        return offersResponse;
    }


    public ContentVisibilityResponse parseContentVisibility(InputStream in) throws IOException {

        ContentVisibilityResponse contentVisibilityResponse = new ContentVisibilityResponse();
        ObjectMapper mapper = new ObjectMapper();
        JsonNode rootNode  = mapper.readTree(in);

        contentVisibilityResponse.deviceTicket = rootNode.path("deviceTicket").textValue();
        contentVisibilityResponse.associatedDevices = parseAssociatedDevices(rootNode.path("associatedDevices"));
        // asLong gives 0 for a missing duration, which passes the negative check below; only a
        // negative value is rejected.
        contentVisibilityResponse.duration = rootNode.path("duration").asLong();
        // Taken after the body has been read, for use with duration.
        contentVisibilityResponse.timestamp = System.currentTimeMillis();
        contentVisibilityResponse.hash = rootNode.path("hash").textValue();
        contentVisibilityResponse.contentVisibilityMap = parseContent(rootNode.path("content"));

        // Only a missing or non-text hash fails; an empty string passes.
        if(contentVisibilityResponse.hash==null)
        {
            throw new IOException("No hash");
        }

        if(contentVisibilityResponse.duration<0)
        {
            throw new IOException("Invalid duration");
        }

        throwIfMissingFields(contentVisibilityResponse);

        return contentVisibilityResponse;

    }

    /**
     * Runs no validation. A missing httpStatus reads as 0 and replaces the -1 default, and a
     * missing code or message stays null.
     */
    public ErrorResponse parseErrorResponse(InputStream responseBody) throws IOException {
        ErrorResponse errorResponse = new ErrorResponse();
        JsonNode rootNode = _objectMapper.readTree(responseBody);

        errorResponse.httpStatus = rootNode.path("httpStatus").intValue();
        errorResponse.errorCode = rootNode.path("errorCode").textValue();
        errorResponse.errorMessage = rootNode.path("errorMessage").textValue();

        return errorResponse;
    }

    /**
     * Called just after an entitlement's START_OBJECT, and returns positioned on its END_OBJECT so
     * the caller's array loop can continue.
     */
    private EntitlementDescriptor parseEntitlement(JsonParser jp) throws IOException {
        EntitlementDescriptor entitlement = new EntitlementDescriptor();
        while (jp.nextToken() != JsonToken.END_OBJECT) { // Get fieldName or END_OBJECT
            String key = jp.getCurrentName();

            jp.nextToken(); // Move to value or Start_Object or START_ARRAY
            if ("productId".equals(key)) {
                entitlement.productId = jp.getText();
            } else if ("sources".equals(key)) {
                // Expects a flat array of scalars and adds each token up to END_ARRAY as text. A
                // repeated sources key replaces the earlier list.
                entitlement.sources = new ArrayList<>();
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    entitlement.sources.add(jp.getText());
                }
            } else if ("subscriberInfo".equals(key)) {
                // subscriberInfo is a known key that is not kept, so it is skipped without the
                // warning.
                jp.skipChildren();
            } else {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement field '%s'.", key);
                jp.skipChildren();
            }
        }

        return entitlement;
    }

    /**
     * Same contract as parseEntitlement: it starts after START_OBJECT and stops on the matching
     * END_OBJECT. A missing id or authToken stays null.
     */
    private AssociatedDevice parseAssociatedDevice(JsonParser jp) throws IOException {
        AssociatedDevice device = new AssociatedDevice();
        while (jp.nextToken() != JsonToken.END_OBJECT) { // Get fieldName or END_OBJECT
            String key = jp.getCurrentName();

            jp.nextToken(); // Move to value or Start_Object or START_ARRAY
            if ("id".equals(key)) {
                device.id = jp.getText();
            } else if ("authToken".equals(key)) {
                device.authToken = jp.getText();
            } else {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized associatedDevice field '%s'.", key);
                jp.skipChildren();
            }
        }

        return device;
    }

    /**
     * The map is keyed by each field name under integrators, not by the integrator's id value.
     * Entries that parseIntegrator rejects are left out, so the map can be empty.
     */
    private Map<String, Integrator> parseIntegrators(JsonNode integratorsNode) {
        Map<String, Integrator> integrators = new HashMap<>();
        Iterator<Entry<String, JsonNode>> iterator = integratorsNode.fields();
        while (iterator.hasNext()) {
            Entry<String, JsonNode> entry = iterator.next();
            Integrator integrator = parseIntegrator(entry.getValue());
            if (integrator != null) {
                integrators.put(entry.getKey(), integrator);
            }
        }

        return integrators;
    }

    /**
     * Iterating a missing node yields nothing, so an absent associatedDevices gives an empty list.
     * Devices lacking id or authToken keep null there.
     */
    private List<AssociatedDevice> parseAssociatedDevices(JsonNode associatedDevicesNode) {
        List<AssociatedDevice> associatedDevices = new ArrayList<>();
        for (JsonNode node : associatedDevicesNode) {
            AssociatedDevice device = new AssociatedDevice();
            device.id = node.path("id").textValue();
            device.authToken = node.path("authToken").textValue();
            associatedDevices.add(device);
        }

        return associatedDevices;
    }

    private void parseOffers(List<Offer> offers,  JsonNode offersRoot) {
        if(offers==null)
        {
            DpsLog.e(DpsLogCategory.PARSING, "offers is not initialized.");
        }else {
            // elements() on a missing node iterates nothing, so the metadata offers stay as they
            // are.
            Iterator<JsonNode> iterator = offersRoot.elements();
            while (iterator.hasNext()) {
                JsonNode node = iterator.next();
                parseOffer(offers, node);
            }
        }
    }

    /**
     * Each field under metadata becomes one Offer whose id is the field name. For example,
     * {"a":{"isFree":true}} gives Offer a with isFree true and isAvailable false.
     */
    private List<Offer> parseMetaData(JsonNode description) {
        List<Offer> offers = new ArrayList<>();
        Iterator<Entry<String, JsonNode>> iterator = description.fields();
        while (iterator.hasNext()) {
            Entry<String, JsonNode> entry = iterator.next();
            Offer offer = new Offer();
            offer.id = entry.getKey();
            parseMetadata(offer, entry.getValue());
            offers.add(offer);
        }
        return offers;
    }

    private void parseMetadata(Offer offer, JsonNode node) {
        offer.isAvailable = node.path("isAvailable").booleanValue();
        offer.isFree = node.path("isFree").booleanValue();
    }

    /**
     * Accepts only integrators whose recommendedVersion is the text "2" and whose versions object
     * has a non-null "2" entry. A numeric 2 fails textValue, so the method returns null.
     * serviceAuthUrl is read from versions, then "2", then serviceAuthURL.
     */
    private Integrator parseIntegrator(JsonNode integratorNode) {
        Integrator integrator = null;
        if ("2".equals(integratorNode.path("recommendedVersion").textValue()) &&
                integratorNode.path("versions").hasNonNull("2")) {
            integrator = new Integrator();
            integrator.id = integratorNode.path("id").textValue();
            integrator.bundleId = integratorNode.path("bundleId").textValue();
            integrator.createAccountUrl = integratorNode.path("createAccountUrl").textValue();
            integrator.forgotPasswordUrl = integratorNode.path("forgotPasswordUrl").textValue();
            integrator.serviceAuthUrl = integratorNode.path("versions").path("2").path("serviceAuthURL").textValue();
        }
        return integrator;
    }


    /*
     * Maps each content entity id to its isVisible flag.
     */
    private HashMap<String, Boolean> parseContent(JsonNode contentNode){
        HashMap<String, Boolean> contentVisibilityMap = new HashMap<>();
        Iterator<Entry<String, JsonNode>> iterator = contentNode.fields();
        while (iterator.hasNext()) {
            Entry<String, JsonNode> entry = iterator.next();

            //key is entityId
            String entityId = entry.getKey();

            //isVisible field
            Boolean isVisible = entry.getValue().path("isVisible").booleanValue();

            // A missing or non-boolean isVisible is stored as false.
            contentVisibilityMap.put(entityId, isVisible);


        }
        return contentVisibilityMap;

    }


    /**
     * Only entries of type "product" are merged, and other types are ignored. For example,
     * metadata offer a plus {"type":"product","id":"a","label":"L"} gives one Offer a that keeps
     * its flags and gains label L. An id not found in metadata is appended with both flags false.
     */
    private void parseOffer(List<Offer> offers, JsonNode node) {
        if ("product".equals(node.path("type").textValue())) {
            Offer offer = getOffer(offers, node.path("id").textValue());
            if (offer == null) {
                offer = new Offer();
                offer.id = node.path("id").textValue();
                offers.add(offer);
            }
            offer.label = node.path("label").textValue();
            offer.type = "product";
            offer.description = node.path("description").textValue();
        }
    }

    /**
     * Searches the list in order by id and returns the first match, or null when none matches.
     */
    private Offer getOffer(List<Offer> offers, String id) {
        for (Offer offer : offers) {
            if (offer.id.equals(id)) {
                return offer;
            }
        }
        return null;
    }

    /**
     * The checks depend on the runtime type. A RegisterDeviceResponse needs deviceId, then
     * deviceTicket. Any EntitlementResponse, including IntegratorsResponse, needs a deviceTicket.
     * Objects of other types pass unchecked.
     */
    private void throwIfMissingFields(Object response) throws IOException {
        if ((response instanceof RegisterDeviceResponse)) {
            if (Strings.isNullOrEmpty(((RegisterDeviceResponse)response).deviceId)) {
                throw new IOException("No deviceId");
            }
            if (Strings.isNullOrEmpty(((RegisterDeviceResponse)response).deviceTicket)) {
                throw new IOException("No deviceTicket");
            }
        }

        if ((response instanceof EntitlementResponse)) {
            if (Strings.isNullOrEmpty(((EntitlementResponse)response).deviceTicket)) {
                throw new IOException("No deviceTicket");
            }
        }
    }

}
