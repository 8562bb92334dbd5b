/*
 * Keeps a client-side list of templates in step with a server and wraps each template operation in
 * an asynchronous request. A subscription registered in the constructor delivers incremental new,
 * edit and delete notices, while refresh subscribes and then pulls the full list. Both paths
 * rewrite the shared templates list under its lock and then notify model listeners. Each public
 * operation stamps a request with the logged-in user, sends it as a ServerJob through the
 * MessageBox, and returns a Transaction that the job's listener later completes. Upgrades chain
 * three such transactions, and parameter URLs come from JSON that is gzipped, AES-encrypted and
 * then Base64 and URL encoded.
 */
package com.ralvenex.pdmgui.model.templates;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Pair;
import com.ralvenex.pdmgui.model.ServerJob;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.model.vsims.external.VsimParametersExportListener;
import com.ralvenex.pdmgui.remote.AbstractRequest;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.remote.MessageListener;
import com.ralvenex.pdmgui.remote.SubscriptionRequest;
import com.ralvenex.pdmgui.remote.templates.TemplateCopyRequest;
import com.ralvenex.pdmgui.remote.templates.TemplateDeleteRequest;
import com.ralvenex.pdmgui.remote.templates.TemplateGetParametersRequest;
import com.ralvenex.pdmgui.remote.templates.TemplateGetParametersResponse;
import com.ralvenex.pdmgui.remote.templates.TemplateListRequest;
import com.ralvenex.pdmgui.remote.templates.TemplateListResponse;
import com.ralvenex.pdmgui.remote.templates.TemplateRenameRequest;
import com.ralvenex.pdmgui.remote.templates.TemplateRunRequest;
import com.ralvenex.pdmgui.remote.templates.TemplateSaveParametersRequest;
import com.ralvenex.pdmgui.remote.templates.TemplateSubscriptionResponse;
import com.ralvenex.util.Base64;
import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Final manager of Template items. Every request it builds needs the loginManager for the user id,
 * and every send goes through the messageBox, so both must be usable before any public method is
 * called.
 */
public final class TemplateManager extends PdmManager<Template>
{

    private final static Logger logger = Logger.getLogger( TemplateManager.class.getName() );
    /**
     * Channel used both to register the push subscriber and to send every ServerJob.
     */
    private final MessageBox messageBox;
    /**
     * Shared template list, guarded by synchronizing on it. Readers and the subscription listener
     * lock it, and readTemplateList replaces it with a new list.
     */
    private ArrayList<Template> templates;
    
    /**
     * Optional; when it is null, getCompatibleTemplates falls back to exact firmware matching
     * only.
     */
    private DefinitionManager definitionManager = null;
    /**
     * Supplies the user name for request headers and the shared secret that yields the AES key.
     */
    private final LoginManager loginManager;
    
    /**
     * User-defined status codes for template
     */
    public static final class UserDefinedStatusConstants {

        /**
         * Server status codes in these constants are read by runTemplate and saveParameters. A 250
         * arrives as a successful response, while the 45x codes arrive through requestFailed.
         */
        public static final int PARTIAL_SUCCESS = 250;
        /**
         * Holds the same value, 451, as RUN_TMPL_NO_COMP_DEVICE. Which meaning applies depends on
         * the request: saveParameters tests this name and runTemplate tests the other.
         */
        public static final int PARAMETER_DEFINITON_FILE_MISSING = 451;
        public static final int RUN_TMPL_MISSING_DATA = 450;
        public static final int RUN_TMPL_NO_COMP_DEVICE = 451;
        public static final int RUN_TMPL_NO_COMP_NO = 452;
        public static final int RUN_TMPL_FAILED_SAVE_PARAM = 453;
        
    }


    /**
     * Starts with an empty list and registers TemplateListener for push updates at once, so
     * notices can arrive before refresh is ever called. Nothing is fetched here.
     */
    public TemplateManager( MessageBox messageBox, LoginManager loginManager )
    {
        this.loginManager = loginManager;
    	templates = new ArrayList<Template>();
    	this.messageBox = messageBox;

        // Add a subscriber for template information
    	messageBox.addActivitySubscriber(
                ActivityConstants.TEMPLATE_SUBSCRIPTION,
                new TemplateListener());

    }

    /**
     * Chains to the two-argument constructor first, so the subscriber is registered before the
     * definition manager is stored.
     */
    public TemplateManager( MessageBox messageBox, LoginManager loginManager, DefinitionManager definitionManager )
    {
        this( messageBox, loginManager );
        this.definitionManager = definitionManager;
    }



    /** {@inheritDoc} */
    public Template[] getItems()
    {
        // Sorts a copy by template name using String.compareTo, which is case-sensitive, so "B"
        // comes before "a". The list itself keeps its order.
        List<Template> sortedTemplates = Tools.sortList( templates, new Comparator<Template>()
        {
            public int compare( Template left, Template right )
            {
                return left.getName().compareTo( right.getName() );
            }
        } );
        
        // Returns a fresh array each call, so callers can modify it without touching the manager's
        // list.
        return sortedTemplates.toArray( new Template[sortedTemplates.size()] );
    }

    /**
     * Returns an array of templates that can be used with the given Vsim or
     * device.
     *
     * To filter templates in this method only firmware ID and firmware version
     * are taken into account. 
     *
     * @param firmwareId The Vsim/device firmware id
     * @param firmwareVersion The Vsim/device firmware version
     * @return array of compatible templates
     */
    public Template[] getCompatibleTemplates( String firmwareId, String firmwareVersion )
    {
        // This local list shadows the templates field; only matches are collected here.
        List<Template> templates = new ArrayList<Template>();
        for ( Template template : getItems() )
        {
            // A direct firmware id and version match is enough. The definition manager is only
            // consulted when that fails and is not null.
            if ( template.isCompatibleWith( firmwareId, firmwareVersion ) )
            {
                templates.add( template );
            }
            else if ( definitionManager != null )
            {
                // check compatibility with other firmware versions
                List<Pair<String,String>> compatibleList = definitionManager.getCompatibleTypesList( template.getDeviceType() );
                // No list for the template's device type means no indirect compatibility, and the
                // template is skipped.
                if ( compatibleList != null )
                {
                    // Locks the list returned by the definition manager while iterating, so it is
                    // not changed by another thread mid-loop.
                    synchronized( compatibleList )
                    {
                        for ( Pair<String,String> compatibleTypeAndVersion : compatibleList )
                        {
                            // Both id and version must equal exactly. For example, a pair
                            // ("X","2.0") matches firmwareId "X" with version "2.0" but not "2.1".
                            if ( compatibleTypeAndVersion.first().equals( firmwareId ) &&
                                 compatibleTypeAndVersion.second().equals( firmwareVersion ) )
                            {
                                templates.add( template );
                            }
                        }
                    }
                }
            }
        }

        return templates.toArray( new Template[templates.size()] );
    }

    /**
     * Returns an array of templates that are created for the specified 
     * Device Type.
     * Unlike getCompatibleTemplates, this method does not use
     * the definition manager to return templates created for other
     * compatible Devices.
     *
     * @param deviceType The template device type
     * @return array of templates that can be used with the specified device type
     */
    public Template[] getTemplatesForDeviceType( String deviceType )
    {
        List<Template> templates = new ArrayList<Template>();
        for ( Template template : getItems() )
        {
            // Only an exact device type string match counts; no compatibility lists are checked
            // here.
            if ( template.getDeviceType().equals( deviceType ) )
            {
                templates.add( template );
            }
        }

        return templates.toArray( new Template[templates.size()] );
    }

    /**
     * Returns the template with the specified name, or
     * null if it is not found.
     *
     * @param templateName The template name
     * @return The template, or null if none were found
     */
    public Template getTemplate( String templateName )
    {
        // Linear search under the list lock; returns the first template whose name equals exactly,
        // or falls through to null.
        synchronized ( templates )
        {
            for ( Template template : templates )
            {
                if ( template.getName().equals( templateName ) )
                {
                    return template;
                }
            }
        }
        // return null if the template name did not match any templates
        return null;
    }

    /** {@inheritDoc} */
    public void refresh()
    {
        // Refreshing re-subscribes; the full list is fetched only after the subscription response
        // arrives.
        subscribeForTemplates();
    }

    private void subscribeForTemplates()
    {
        // Reuses the same activity constant that the constructor's TemplateListener is registered
        // under.
        SubscriptionRequest request = new SubscriptionRequest(
            ActivityConstants.TEMPLATE_SUBSCRIPTION );
        // Every request gets the logged-in user name before it is sent.
        setRequestHeaderInformation( request );

        // Set subscription request type and listener
        request.setRequestType( "subscribe" );

        try
        {
            logger.fine( "Sending template subscription request" );
            String jobName = Translator.translate( TranslationId.SERV_JOB_TMPLMAN_SUBSCRIBING );
            // The listener runs when the server answers. The full list is requested only on
            // success, so a failed subscription leaves the current list unchanged.
            ServerJob job = new ServerJob( request, jobName, new MessageListener()
            {
                public void newResponse( AbstractResponse response )
                {
                    logger.fine( "Template subscription response received" );
                    readTemplateList();
                }

                public void requestFailed( AbstractResponse response )
                {
                    logger.severe( "Template subscription failed" );
                }
            } );
            // Sending is asynchronous; an IOException here only means the job could not be queued
            // or sent, and it is logged without retry.
            messageBox.sendRequest( job );
        }
        catch ( IOException e )
        {
            logger.log( Level.SEVERE, "Failed to send template subscription request", e );
        }
    }
    
    private void readTemplateList()
    {
        // Asks for the complete template list; the response replaces whatever is held locally.
        TemplateListRequest request = new TemplateListRequest();
        setRequestHeaderInformation( request );

        try
        {
            String jobName = Translator.translate( TranslationId.SERV_JOB_TMPLMAN_READING_LIST );
            ServerJob job = new ServerJob( request, jobName, new MessageListener()
            {
                public void newResponse( AbstractResponse response )
                {
                    logger.fine( "Received response for template list" );
                    // Cast without a type check, so this listener relies on the server returning a
                    // TemplateListResponse for this request.
                    TemplateListResponse tlr = (TemplateListResponse)response;
                    synchronized ( templates )
                    {
                        // Builds a brand-new list rather than clearing the old one, so any array
                        // from getItems taken earlier keeps its old contents.
                        templates = new ArrayList<Template>();
                        for ( TemplateListResponse.Template templateInfo : tlr.getTemplateList() )
                        {
                            // Each entry keeps only id, device type and parameter version; the id
                            // becomes the template name used in later requests.
                            templates.add( new Template(
                                templateInfo.templateId, templateInfo.deviceType, templateInfo.parameterVersion ) );
                        }
                    }

                    // Let the listeners know about the change
                    fireModelObjectChanged();
                }

                public void requestFailed( AbstractResponse response )
                {
                    logger.severe( "Template list request failed" );
                }
            } );

            messageBox.sendRequest( job );
        }
        catch ( IOException e )
        {
            logger.log( Level.SEVERE, "Could not read template list", e );
        }
    }




    /** {@inheritDoc} */
    public void clear()
    {
        // Empties the list in place under its lock; listeners are notified after the lock is
        // released.
        synchronized ( templates )
        {
            templates.clear();
        }
        fireModelObjectChanged();
    }


    /**
     * Applies template subscription updates to the template list.
     */
    private class TemplateListener implements MessageListener
    {

        /**
         * Handles pushed change notices. It builds the affected templates from the notice, merges
         * them into the shared list by operation, and always fires a change event unless the
         * operation is blank.
         */
        public void newResponse( AbstractResponse response )
        {
            TemplateSubscriptionResponse templateResponse = ( TemplateSubscriptionResponse ) response;
            String operation = templateResponse.getOperation();

            // A null or blank operation ends here without firing any change event.
            if ( operation == null || operation.trim().length() == 0 )
            {
                return ;
            }

            // Get list of templates
            ArrayList<Template> templates = new ArrayList<Template>();
            // This local list shadows the field; the helper methods below still use the outer
            // templates field because their parameter is named templateList.
            for ( TemplateListResponse.Template element : templateResponse.getTemplateList() )
            {
                templates.add( new Template( element.templateId, element.deviceType, element.parameterVersion ) );
            }

            // "new" is matched case-sensitively while "delete" and "edit" ignore case. Any other
            // operation changes nothing but still fires a change event.
            if ( operation.equals( "new" ) )
            {
                addTemplates( templates );
            }
            else if ( operation.equalsIgnoreCase( "delete" ) )
            {
                removeTemplates( templates );
            }
            else if ( operation.equalsIgnoreCase( "edit" ) )
            {
                // Edits reuse the add path, which replaces an equal template already in the list
                // or appends a missing one.
                addTemplates( templates );
            }
            fireModelObjectChanged();
        }

        public void requestFailed( AbstractResponse response )
        {
            // Do nothing
        }

        /**
         * Removes each listed template found in the shared list; ones not present are ignored.
         */
        private void removeTemplates( ArrayList<Template> templateList )
        {
            // Remove templates from our lists
            synchronized ( templates )
            {
                for ( Template currTemplate : templateList )
                {
                    // Lookup uses Template.equals, so a match depends on how Template defines
                    // equality, not on object identity.
                    int index = templates.indexOf( currTemplate );
                    if ( index >= 0 )
                    {
                        templates.remove( index );
                    }
                }
            }
        }

        /**
         * Upserts each template: an equal entry is overwritten in place, keeping its position, and
         * anything else is appended at the end.
         */
        private void addTemplates( ArrayList<Template> templateList )
        {
            // Add Templates to our collection
            synchronized ( templates )
            {
                for ( Template currTemplate : templateList )
                {
                    // Same equality lookup as removal; a replaced entry takes the notice's device
                    // type and parameter version.
                    int index = templates.indexOf( currTemplate );
                    if ( index >= 0 )
                    {
                        // template already exists - replace it in the list
                        templates.set( index, currTemplate );
                    }
                    else
                    {
                        // new template - add it to the list
                        templates.add( currTemplate );
                    }
                }
            }
        }
    }

    /**
     * Request the template parameters.
     *
     * @param template
     *            The template whose parameters are to be requested
     * @return A transaction that will hold the template parameters
     */
    public Transaction<String> getParametersURL( final Template template )
    {
        // Same request as getParameters, but the result becomes an encoded URL string instead of
        // the raw map.
        final TemplateGetParametersRequest request = new TemplateGetParametersRequest();
        request.setTemplateName( template.getName() );
        setRequestHeaderInformation( request );
        // Returned at once in its initial state and completed later by the listener or the
        // IOException handler.
        final Transaction<String> transaction = new Transaction<String>();
        try
        {
            String jobName = Translator.translate( TranslationId.SERV_JOB_TMPLMAN_READING_PARMS );
            ServerJob job = new ServerJob( request, jobName, new MessageListener()
            {
                public void newResponse( AbstractResponse response )
                {
                    // A response of another type still ends as DONE but with no data, so callers
                    // must handle a null URL.
                    if ( response instanceof TemplateGetParametersResponse )
                    {
                        TemplateGetParametersResponse tgpr = ( TemplateGetParametersResponse ) response;
                        // Can be null if compression, encryption or encoding fails; the
                        // transaction is still marked DONE.
                        String uri = createParametersURL( template, tgpr.getParameters() );
                        transaction.setData( uri );
                    }
                    // Data is set before the status so listeners woken by DONE already see the
                    // URL.
                    transaction.setStatus( Transaction.Status.DONE );
                }

                public void requestFailed( AbstractResponse response )
                {
                    // HTTP 408 maps to TIMEOUT; every other failure status maps to ERROR.
                    if ( response.getStatus() == 408 )
                    {
                        transaction.setStatus( Transaction.Status.TIMEOUT );
                        logger.fine( "Template read request timed out" );
                    }
                    else
                    {
                        transaction.setStatus( Transaction.Status.ERROR );
                        logger.fine( "Template read request failed" );
                    }
                }
            } );
            messageBox.sendRequest( job );
        }
        catch ( IOException e )
        {
            logger.log( Level.SEVERE, "Failed to read template parameters", e );
            transaction.setStatus( Transaction.Status.ERROR );
        }
        // Callers must listen on the transaction; at return time the request may still be
        // outstanding.
        return transaction;
    }

    /**
     * Pipeline: createJSON, gzip to UTF-8 bytes, encryptParameterData, Base64, URL-encode, then
     * append to a fixed custom-scheme URI as its d query value. Returns null on a compression or
     * encoding failure.
     */
    protected String createParametersURL( Template template, Map<String, String> parameters )
    {
        // The JSON is built before any I/O, so a null parameters map fails here, before
        // compression starts.
        final String json = createJSON( template, parameters );

        // compress the json before encrypting it
        ByteArrayOutputStream baos = new ByteArrayOutputStream( json.length() );
        GZIPOutputStream gzipout = null;
        try
        {
            // The stream is sized to the JSON length as a first guess; the buffer grows if needed.
            gzipout = new GZIPOutputStream( baos );
            byte[] jsonBytes = json.getBytes( "UTF-8" );
            gzipout.write( jsonBytes, 0, jsonBytes.length );
            // Closing finishes the gzip trailer; reading baos before close would give incomplete
            // data.
            gzipout.close();
        }
        catch ( IOException e )
        {
            logger.log( Level.SEVERE, "Failed to compress parameters URL", e );
            // A compression failure returns null without trying encryption.
            return null;
        }

        // Returns null if cipher setup or encryption fails; that result is passed straight on to
        // Base64.
        byte[] encrypted = encryptParameterData( baos.toByteArray() );
        String base64Encoded = Base64.encodeBytes( encrypted, 8 );
        try
        {
            // URL-encoding is needed because Base64 text can contain '+', '/' and '=', which have
            // special meaning in a query string.
            return "ascom-axess://unite?t=2&d=" + URLEncoder.encode( base64Encoded, "UTF-8" );
        }
        catch ( UnsupportedEncodingException e )
        {
            logger.log( Level.SEVERE, "Unsupported encoding", e );
        }
        // Reached only when UTF-8 is reported unsupported.
        return null;
    }

    /**
     * Builds the JSON by string concatenation, nesting the parameters under the device type and an
     * "S" object. For example, device type "D1" with {a=1, b=2} gives
     * {"D1":{"S":{"a":"1","b":"2"}}}; entry order follows the map's iteration order.
     */
    protected String createJSON( Template template, Map<String, String> parameters )
    {
        String result = new String();
        result += "{";
        // Keys and values are inserted as they are, with no escaping, so they must already be
        // valid inside JSON quotes.
        result += "\"" + template.getDeviceType() + "\":{";
        result += "\"S\":{";
        /*
         * <scope-name>:{ <parm-name>:<parm-value>, ...
         */

        // add parameters
        for ( Map.Entry<String, String> entry : parameters.entrySet() )
        {
            // Each pair is written with a trailing comma; the last one is cut off after the loop.
            result += "\"" + entry.getKey() + "\":";
            result += "\"" + entry.getValue() + "\",";
        }
        // With an empty map the last character is '{', nothing is cut, and the result is
        // {"D1":{"S":{}}}.
        if ( result.charAt( result.length() - 1 ) == ',' )
        {
            result = result.substring( 0, result.length() - 1 );
        }
        // finish json
        result += "}}}";
        // The closing "}}}" closes the "S" object, the device type object and the outer object.
        return result;
    }

    /**
     * Encrypts with AES in CBC mode with PKCS5 padding. Returns the ciphertext, or null after
     * logging any setup or encryption failure.
     */
    protected byte[] encryptParameterData( byte[] plaintext )
    {
        // The key is the first 16 characters of the deploy shared secret, as platform-default
        // bytes. A secret shorter than 16 characters throws StringIndexOutOfBoundsException, and
        // non-16-byte results are rejected by init as InvalidKeyException.
        SecretKeySpec key = new SecretKeySpec(loginManager.getDeviceDeploySharedSecret().substring( 0, 16 ).getBytes(),
                                          "AES" );
        // The IV is 16 bytes to match the AES block size, and each byte is set explicitly in the
        // loop.
        byte[] saltArray = new byte[16];
        for ( int i = 0; i < saltArray.length; i++ )
        {
            saltArray[i] = 0;
        }
        IvParameterSpec saltSpec = new IvParameterSpec( saltArray );

        Cipher cipher = null;
        try
        {
            // Algorithm lookup failures return null before any key is used.
            cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
        }
        catch ( NoSuchAlgorithmException e )
        {
            logger.severe( "Unable to initialize crypto: " + e.getLocalizedMessage() );
            return null;
        }
        catch ( NoSuchPaddingException e )
        {
            logger.severe( "Unable to initialize crypto: " + e.getLocalizedMessage() );
            return null;
        }

        try
        {
            // Key and IV problems surface here as InvalidKeyException or
            // InvalidAlgorithmParameterException and fall through to return null.
            cipher.init( Cipher.ENCRYPT_MODE, key, saltSpec );
            // PKCS5 padding makes the output a whole number of 16-byte blocks; for example, a
            // 20-byte input becomes 32 bytes.
            return cipher.doFinal( plaintext );
        }
        catch ( IllegalBlockSizeException e )
        {
            logger.severe( "Unable to encrypt message: " + e.getLocalizedMessage() );
        }
        catch ( BadPaddingException e )
        {
            logger.severe( "Unable to encrypt message: " + e.getLocalizedMessage() );
        }
        catch ( InvalidKeyException e )
        {
            logger.severe( "Unable to initialize crypto: " + e.getLocalizedMessage() );
        }
        catch ( InvalidAlgorithmParameterException e )
        {
            logger.severe( "Unable to initialize crypto: " + e.getLocalizedMessage() );
        }

        // Reached only after one of the caught exceptions has been logged.
        return null;
    }

    /**
     * Request the template parameters.
     *
     * @param template
     *            The template whose parameters are to be requested
     * @return A transaction that will hold the template parameters
     */
    public Transaction<Map<String, String>> getParameters( final Template template )
    {
        // Fetches the raw parameter map for a template; getParametersURL and the upgrader both
        // rely on this same request shape.
        final TemplateGetParametersRequest request = new TemplateGetParametersRequest();
        request.setTemplateName( template.getName() );
        setRequestHeaderInformation( request );
        final Transaction<Map<String, String>> transaction =
            new Transaction<Map<String, String>>();
        try
        {
        	String jobName = Translator.translate( TranslationId.SERV_JOB_TMPLMAN_READING_PARMS );
        	ServerJob job = new ServerJob( request, jobName, new MessageListener()
            {
                public void newResponse( AbstractResponse response )
                {
                    // As in getParametersURL, an unexpected response type yields DONE with null
                    // data.
                    if ( response instanceof TemplateGetParametersResponse )
                    {
                        TemplateGetParametersResponse tgpr = ( TemplateGetParametersResponse ) response;
                        transaction.setData( tgpr.getParameters() );
                    }
                    // Set after the data so DONE listeners, such as TemplateUpgrader, can read the
                    // map at once.
                    transaction.setStatus( Transaction.Status.DONE );
                }

                public void requestFailed( AbstractResponse response )
                {
                    // 408 becomes TIMEOUT and other failures become ERROR; the upgrader treats
                    // both as failure.
                    if ( response.getStatus() == 408 )
                    {
                        transaction.setStatus( Transaction.Status.TIMEOUT );
                        logger.fine( "Template read request timed out" );
                    }
                    else
                    {
                        transaction.setStatus( Transaction.Status.ERROR );
                        logger.fine( "Template read request failed" );
                    }
                }
            } );
            messageBox.sendRequest( job );
        }
        catch ( IOException e )
        {
            logger.log( Level.SEVERE, "Failed to read template parameters", e );
            transaction.setStatus( Transaction.Status.ERROR );
        }
        return transaction;
    }


    /**
     * Runs the specified template on the specified devices.
     *
     * @param template
     *            The template to be run
     * @param devices
     *            The devices to run the template on
     * @return A transaction that will get the status of the operation
     */
    public Transaction<Integer> runTemplate( final Template template, final Device [] devices )
    {
        // Delegates with an empty vsim array, so the request always carries both lists, one of
        // them empty.
        return runTemplate( template, new Vsim[0], devices );
    }

    /**
     * Runs the specified template on the specified vsims.
     *
     * @param template
     *            The template to be run
     * @param vsims
     *            The vsims to run the template on
     * @return A transaction that will get the status of the operation
     */
    public Transaction<Integer> runTemplate( final Template template, final Vsim [] vsims )
    {
        // Delegates with an empty device array.
        return runTemplate( template, vsims, new Device [0] );
    }

    /**
     * Runs the specified template on the specified vsims and devices.
     *
     * @param template
     *            The template to be run
     * @param vsims
     *            The vsims to run the template on
     * @param devices
     *            The devices to run the template on
     * @return A transaction that will get the status of the operation
     */
    public Transaction<Integer> runTemplate( final Template template, final Vsim [] vsims, final Device [] devices )
    {
        // Builds one run request that targets all given vsims and devices together.
        final TemplateRunRequest request = new TemplateRunRequest();
        setRequestHeaderInformation( request );

        // Each vsim and device is converted to a flat string map before being attached to the
        // request.
        Vector<HashMap<String, String>> boundaryVsims =
            new Vector<HashMap<String, String>>();
        for ( Vsim vsim : vsims )
        {
            boundaryVsims.add( VsimManager.toBoundaryVsim( vsim ) );
        }

        Vector<HashMap<String, String>> boundaryDevices =
            new Vector<HashMap<String, String>>();
        for ( Device device : devices )
        {
            boundaryDevices.add( DeviceManager.toBoundaryDevice( device ) );
        }
        request.setVsims( boundaryVsims );
        request.setDevices( boundaryDevices );

        request.setTemplateName( template.getName() );

        // The data will hold the server's status code, such as 250 for a partial success.
        final Transaction<Integer> transaction = new Transaction<Integer>();
        
        try
        {
            String jobName = Translator.translate( TranslationId.SERV_JOB_TMPLMAN_RUN_ON );
            ServerJob job = new ServerJob( request, jobName, new MessageListener()
            {
                public void newResponse( AbstractResponse response )
                {
                    // Partial success is only logged; it still ends as DONE, so callers must check
                    // the data to tell it apart from full success.
                    if ( response.getStatus() == UserDefinedStatusConstants.PARTIAL_SUCCESS )
                    {
                        logger.fine( "Partial success when running templates" );
                    }
                    // Data is set before the status so DONE listeners can read the code.
                    transaction.setData( response.getStatus() );
                    transaction.setStatus( Transaction.Status.DONE );
                }

                public void requestFailed( AbstractResponse response )
                {
                    // Each known failure code sets a translated error message. The status always
                    // ends as ERROR, including on 408, unlike getParameters, which uses TIMEOUT.
                    if ( response.getStatus() == 408 )
                    {
                        // Timeout Error
                        logger.fine( "Timeout when running template \"" + template.getName() + "\"" );
                        transaction.setErrorMessage(
                                Translator.translate( TranslationId.TMPL_MGR_REQ_TIMED_OUT ) );
                    }
                    else if ( response.getStatus() == UserDefinedStatusConstants.RUN_TMPL_MISSING_DATA )
                    {
                        //add error explanation suited for template run
                        transaction.setErrorMessage(
                        		Translator.translate( TranslationId.TMPL_MGR_MISSING_DATA_ERROR ) );
                    }
                    else if ( response.getStatus() == UserDefinedStatusConstants.RUN_TMPL_NO_COMP_DEVICE )
                    {
                        transaction.setErrorMessage(
                        		Translator.translate( TranslationId.TMPL_MGR_NO_COMP_DEVICE ) );
                    }
                    else if ( response.getStatus() == UserDefinedStatusConstants.RUN_TMPL_NO_COMP_NO )
                    {
                        transaction.setErrorMessage(
                        		Translator.translate( TranslationId.TMPL_MGR_NO_COMP_NUMBER ) );
                    }
                    else if ( response.getStatus() == UserDefinedStatusConstants.RUN_TMPL_FAILED_SAVE_PARAM )
                    {
                        transaction.setErrorMessage(
                        		Translator.translate( TranslationId.TMPL_MGR_FAILED_SAVE_PARAM ) );
                    }
                    else
                    {
                        logger.fine( "Failed to run template \"" + template.getName() + "\"" );
                    }
                    // Unknown codes leave no error message, only ERROR.
                    transaction.setStatus( Transaction.Status.ERROR );
                }
            } );
            messageBox.sendRequest( job );
        }
        catch ( IOException e )
        {
            // A send failure is not logged here, unlike the other operations.
            transaction.setStatus( Transaction.Status.ERROR );
        }
        return transaction;
    }

    /**
     * Remove the specified template.
     *
     * @param template
     *            The template to remove
     * @return A transaction that will contain the status of the operation
     */
    public Transaction<Object> removeTemplate( final Template template )
    {
        // Deletes by name on the server; the local list is not touched and changes only when a
        // subscription delete notice arrives.
        final TemplateDeleteRequest request = new TemplateDeleteRequest();
        setRequestHeaderInformation( request );
        request.setTemplateName( template.getName() );

        final Transaction<Object> transaction = new Transaction<Object>();
        try
        {
            String jobName = Translator.translate( TranslationId.SERV_JOB_TMPLMAN_DELETING );
            ServerJob job = new ServerJob( request, jobName, new MessageListener()
            {
                public void newResponse( AbstractResponse response )
                {
                    logger.fine( "Received response for template delete" );
                    // Any response counts as success; no status code is checked.
                    transaction.setStatus( Transaction.Status.DONE );
                }

                public void requestFailed( AbstractResponse response )
                {
                    logger.fine( "Template delete request failed" );
                    transaction.setStatus( Transaction.Status.ERROR );
                }
            } );
            messageBox.sendRequest( job );
        }
        catch ( IOException e )
        {
            logger.log( Level.SEVERE, "Could not delete template", e );
            transaction.setStatus( Transaction.Status.ERROR );
        }
        return transaction;
    }

    /**
     * Save the specified template parameters. 
     *
     * @param template
     *            The template to change
     * @param parameters
     *            The parameters for the template
     * @return A transaction that will get the status of the operation
     */
    public Transaction<Object> saveParameters( final Template template,
                                               final Map<String, String> parameters )
    {
        // Saves a full parameter set under the template's name, device type and parameter version;
        // the upgrader uses this to recreate a template with a new version.
        final TemplateSaveParametersRequest request = new TemplateSaveParametersRequest();

        request.setDeviceType( template.getDeviceType() );
        request.setTemplateId( template.getName() );
        // The parameter version from the given Template is sent, which lets createNewTemplate
        // write under the upgraded version.
        request.setParameterVersion( template.getParameterVersion() );
        setRequestHeaderInformation( request );

        // Copies every entry into the request; an empty map sends no parameters.
        for ( Map.Entry<String, String> entry : parameters.entrySet() )
        {
            request.addParameter( entry.getKey(), entry.getValue() );
        }

        final Transaction<Object> transaction = new Transaction<Object>();
        try
        {
            // The template name is appended so the job label says which template is being saved.
            String jobName = Translator.translate( TranslationId.SERV_JOB_TMPLMAN_SAVING )
                + " " + template.getName();
            ServerJob job = new ServerJob( request, jobName, new MessageListener()
            {
                public void newResponse( AbstractResponse response )
                {
                    logger.fine( "New SaveParametersRequest response" );
                    // An empty string is stored as data so that a success carries non-null data.
                    transaction.setData( "" );
                    transaction.setStatus( Transaction.Status.DONE );
                }

                public void requestFailed( AbstractResponse response )
                {
                    logger.fine( "Save parameters request failed" );
                    transaction.setStatus( Transaction.Status.ERROR );
                    // Code 451 here means the parameter definition file is missing, even though
                    // runTemplate reads the same value differently.
                    if ( response.getStatus() ==
                            UserDefinedStatusConstants.PARAMETER_DEFINITON_FILE_MISSING )
                    {
                        // Parameter defnition file missing error explanation
                        transaction.setErrorMessage(
                        		Translator.translate( TranslationId.TMPL_MGR_DEF_FILE_MIS_ERROR ) );
                    }
                }
            } );
            messageBox.sendRequest( job );
        }
        catch ( IOException e )
        {
            logger.log( Level.SEVERE, "Could not save template parameters", e );
            transaction.setStatus( Transaction.Status.ERROR );
        }

        return transaction;
    }

    /**
     * Copy the specified template.
     *
     * @param template
     *            The template to copy
     * @param newName
     *            The name for the copy of the specified template
     * @return A transaction that will get the status of the operation
     */
    public Transaction<Object> copyTemplate( final Template template, final String newName )
    {
        // Source and target are template names; local state updates only through later
        // subscription notices.
        final TemplateCopyRequest request = new TemplateCopyRequest();
        setRequestHeaderInformation( request );
        request.setSourceId( template.getName() );
        request.setTargetId( newName );

        final Transaction<Object> transaction = new Transaction<Object>();
        try
        {
            String jobName = Translator.translate( TranslationId.SERV_JOB_TMPLMAN_COPYING );
            ServerJob job = new ServerJob( request, jobName, new MessageListener()
            {
                public void newResponse( AbstractResponse response )
                {
                    logger.fine( "New TemplateRenameRequest response" );
                    transaction.setData( "" );
                    transaction.setStatus( Transaction.Status.DONE );
                }

                public void requestFailed( AbstractResponse response )
                {
                    logger.fine( "Rename template request failed" );
                    transaction.setStatus( Transaction.Status.ERROR );
                }
            } );
            messageBox.sendRequest( job );
        }
        catch ( IOException e )
        {
            logger.log( Level.SEVERE, "Could not copy template", e );
            transaction.setStatus( Transaction.Status.ERROR );
        }
        return transaction;
    }

    /**
     * Rename the specified template.
     *
     * @param template
     *            The template to rename
     * @param newName
     *            The new name for the specified template
     * @return A transaction that will get the status of the operation
     */
    public Transaction<Object> renameTemplate( final Template template, final String newName )
    {
        // Same shape as copyTemplate, but sends a rename request.
        final TemplateRenameRequest request = new TemplateRenameRequest();
        setRequestHeaderInformation( request );
        request.setSourceId( template.getName() );
        request.setTargetId( newName );

        final Transaction<Object> transaction = new Transaction<Object>();
        try
        {
            String jobName = Translator.translate( TranslationId.SERV_JOB_TMPLMAN_RENAMING );
            ServerJob job = new ServerJob( request, jobName, new MessageListener()
            {
                public void newResponse( AbstractResponse response )
                {
                    logger.fine( "New TemplateRenameRequest response" );
                    transaction.setData( "" );
                    transaction.setStatus( Transaction.Status.DONE );
                }

                public void requestFailed( AbstractResponse response )
                {
                    logger.fine( "Rename template request failed" );
                    transaction.setStatus( Transaction.Status.ERROR );
                }
            } );
            messageBox.sendRequest( job );
        }
        catch ( IOException e )
        {
            logger.log( Level.SEVERE, "Could not rename template", e );
            transaction.setStatus( Transaction.Status.ERROR );
        }
        return transaction;
    }

    /**
     * Upgrades the specified template to the specified version. The old
     * template is deleted before the new one is saved. The newParameterVersion is
     * the version to be set for the new template.
     *
     * @param template The template to upgrade
     * @param newParameterVersion The new version of the template
     * @return A transaction that will hold the status of the operation
     */
    public Transaction<Object> upgradeTemplate( Template template, String newParameterVersion )
    {
        // Each upgrade gets its own TemplateUpgrader, so parallel upgrades keep separate
        // parameters and transactions.
        TemplateUpgrader upgrade = new TemplateUpgrader( template, newParameterVersion );
        return upgrade.upgrade();
    }

    /**
     * Used to upgrade templates, it downloads the parameters, deletes it on the
     * server, and creates a new template with the new version.
     */
    private class TemplateUpgrader
    {

        /**
         * Drives a three-step chain: fetch parameters, delete the old template, save under the new
         * version. Each step starts only from the previous transaction's DONE, and any ERROR or
         * TIMEOUT marks the outer transaction ERROR.
         */
        private Template oldTemplate;
        private String newParameterVersion;
        /**
         * Filled by the fetch step and read by createNewTemplate, which runs only after both
         * earlier steps have finished.
         */
        private Map<String, String> parameters;
        /**
         * The outer transaction handed to the caller; only the last step can mark it DONE.
         */
        Transaction<Object> transaction;

        TemplateUpgrader( Template oldTemplate, String newParameterVersion )
        {
            this.oldTemplate = oldTemplate;
            this.newParameterVersion = newParameterVersion;
            this.transaction = new Transaction<Object>();
        }

        /**
         * Returns null, not a transaction, when the template cannot be upgraded to the requested
         * version, so callers must check for null.
         */
        public Transaction<Object> upgrade()
        {
            // Starts only the first step; the remaining steps are triggered by listener callbacks.
            if ( oldTemplate.canBeUpgradedTo( newParameterVersion ) )
            {
                getOldParameters();
                return transaction;
            }
            return null;
        }

        private void getOldParameters()
        {
            // A raw Transaction type, so the data must be cast when it is read below.
            final Transaction parameterTransaction = getParameters( oldTemplate );
            parameterTransaction.addListener( new ModelObjectListener()
            {
                public void modelObjectChanged( ModelObject source,
                                                Object message,
                                                Object data )
                {
                    // Other statuses are ignored, so only a final outcome moves the chain on.
                    switch ( parameterTransaction.getStatus() )
                    {
                        case DONE:

                            // Stored before the delete starts, because the save after the delete
                            // needs these values.
                            parameters = (Map<String, String>)parameterTransaction.getData();
                            deleteOldTemplate();
                            break;
                        case ERROR:
                        case TIMEOUT:
                            transaction.setStatus( Transaction.Status.ERROR );
                            break;
                    }
                }
            } );
        }

        /**
         * If the delete fails, the old template stays on the server and the outer transaction ends
         * as ERROR.
         */
        private void deleteOldTemplate()
        {
            final Transaction<Object> deleteTransaction = removeTemplate( oldTemplate );

            deleteTransaction.addListener( new ModelObjectListener()
            {
                public void modelObjectChanged( ModelObject source,
                                                Object message,
                                                Object data )
                {
                    // Only a completed delete leads to the save; after this point a failed save
                    // leaves ERROR with the old template already gone from the server.
                    switch ( deleteTransaction.getStatus() )
                    {
                        case DONE:
                            createNewTemplate();
                            break;
                        case ERROR:
                        case TIMEOUT:
                            transaction.setStatus( Transaction.Status.ERROR );
                            break;
                    }
                }
            } );
        }

        /**
         * Rebuilds the template with the same name and device type and only the parameter version
         * changed, then saves the fetched parameters under it.
         */
        private void createNewTemplate()
        {
            Template newTemplate =
                new Template( oldTemplate.getName(), oldTemplate.getDeviceType(), newParameterVersion );

            Transaction<Object> createTransaction = saveParameters( newTemplate, parameters );

            createTransaction.addListener( new ModelObjectListener()
            {
                public void modelObjectChanged( ModelObject source,
                                                Object message,
                                                Object data )
                {
                    // The save's result sets the final status of the whole upgrade.
                    switch ( createTransaction.getStatus() )
                    {
                        case DONE:
                            transaction.setStatus( Transaction.Status.DONE );
                            break;
                        case ERROR:
                        case TIMEOUT:
                            transaction.setStatus( Transaction.Status.ERROR );
                            break;
                    }
                }
            } );

        }
    }

    /**
     * Sets header information (for example, passes the user name to the server).
     *
     * @param request The request that the information setter is injected in
     */
    private void setRequestHeaderInformation( AbstractRequest request )
    {
        // Only the user id is set; it is read from the login manager each time, so it reflects the
        // user logged in when the request is built.
        request.setUserId( loginManager.getLoggedInUserName() );
    }

 	/**
	 * Export the given templates and their parameters to the given file.
	 */
	public Transaction<List<String>> exportTemplates( ArrayList<Template> templates, File targetFile )
	{
        // Completed by the exporter's listener. On failure the data holds the names that failed,
        // and on success it stays unset.
        final Transaction<List<String>> transaction = new Transaction<List<String>>();
	    // The exporter receives this manager, presumably to fetch parameters through it.
	    TemplateExporter exporter = new TemplateExporter( this );
	    exporter.addExportListener( new VsimParametersExportListener()
            {
                // Failure stores the list before setting ERROR, so listeners see the failed
                // exports along with the status.
                @Override
                public void exportFailed( List<String> failedExports )
                {
                    transaction.setData( failedExports );
                    transaction.setStatus( Transaction.Status.ERROR );
                }

                @Override
                public void exportSucceeded()
                {
                    transaction.setStatus( Transaction.Status.DONE );
                }
            } );
	    // The listener is added before the export starts, so an export that finishes at once still
	    // completes the transaction.
	    exporter.exportTemplates( templates, targetFile );
	    return transaction;
	    
	}

}
