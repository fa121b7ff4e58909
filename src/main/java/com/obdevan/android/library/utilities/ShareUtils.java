/*
 * Builds lists of ShareOption entries for a custom share chooser, each pairing an explicit intent
 * aimed at one installed activity with a label, a description and an icon. Both public methods
 * query the PackageManager twice. The first query finds plain-text ACTION_SEND handlers and keeps
 * only those whose package name contains one of the listed fragments. The second finds every
 * mailto ACTION_SENDTO handler, whose options are appended after. getShareIntentsForStudyAid first
 * copies a per-type image asset through copyAssets and attaches the resulting URI for some
 * targets.
 */
package com.obdevan.android.library.utilities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import com.obdevan.android.library.R;
import com.obdevan.android.library.common.ObdeVanException;
import com.obdevan.android.library.model.ShareOption;
import com.obdevan.android.library.model.StudyAidListing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShareUtils
{
    /**
     * Fragments are matched with String.contains, not equality, so any package whose name merely
     * includes one passes; MESSAGING_PACKAGE_NAME is such a fragment, so a package named
     * com.example.mmsclient would match.
     */
    public static final String PLUS_PACKAGE_NAME = "com.google.android.apps.plus";
    public static final String PINTEREST_PACKAGE_NAME = "com.pinterest";
    public static final String INSTAGRAM_PACKAGE_NAME = "com.instagram.android";
    public static final String TWITTER_PACKAGE_NAME = "com.twitter.android";
    public static final String WHATSAPP_PACKAGE_NAME = "com.whatsapp";
    public static final String MESSAGING_PACKAGE_NAME = "mms";
    public static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
    public static final String GMAIL_PACKAGE_NAME = "android.gm";
    /**
     * Prefix to which an application id is appended to form its store page address; only the
     * FACEBOOK_PACKAGE_NAME target in getShareIntentsForApp uses it.
     */
    public static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id=";

    /**
     * Options come in resolver order for the filtered send targets, then all email clients; the
     * list is empty if nothing resolves. text is concatenated directly with appPackageName, so
     * text "Get it: " and package "a.b" give the body "Get it: a.b". subject is set only on the
     * email entries.
     */
    public static List<ShareOption> getShareIntentsForApp( PackageManager packageManager, String subject, String text, String appPackageName )
    {
        List<ShareOption> intentList = new ArrayList<>();

        Intent sendIntent = new Intent( Intent.ACTION_SEND );
        sendIntent.setType( "text/plain" );
        // With flags 0 every matching activity is returned, so a package exposing two ACTION_SEND
        // activities yields two separate options.
        List<ResolveInfo> sendIntentMatches = packageManager.queryIntentActivities( sendIntent, 0 );

        for ( int i = 0; i < sendIntentMatches.size(); i++ )
        {
            ResolveInfo ri = sendIntentMatches.get( i );
            String packageName = ri.activityInfo.packageName;

            Log.i( "package name", packageName );

            if ( packageName.contains( PLUS_PACKAGE_NAME ) || packageName.contains( PINTEREST_PACKAGE_NAME )
                    || packageName.contains( INSTAGRAM_PACKAGE_NAME ) || packageName.contains( TWITTER_PACKAGE_NAME )
                    || packageName.contains( WHATSAPP_PACKAGE_NAME )
                    || packageName.contains( MESSAGING_PACKAGE_NAME ) || packageName.contains( FACEBOOK_PACKAGE_NAME ) )
            {
                // A fresh explicit intent per match, rather than reusing sendIntent, so each
                // option launches exactly one component.
                Intent shareIntent = new Intent();
                shareIntent.setComponent( new ComponentName( packageName, ri.activityInfo.name ) );
                shareIntent.setAction( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );

                // This target gets only the store link, and the caller's text is dropped.
                if ( packageName.contains( FACEBOOK_PACKAGE_NAME ) )
                    shareIntent.putExtra( Intent.EXTRA_TEXT, PLAY_STORE_LINK + appPackageName );
                else
                    shareIntent.putExtra( Intent.EXTRA_TEXT, text + appPackageName );

                String name = ri.loadLabel( packageManager ).toString();

                // The description defaults to the app label; any package containing the messaging
                // fragment gets the fixed text "Messaging" instead.
                String description = name;

                if ( packageName.contains( MESSAGING_PACKAGE_NAME ) )
                    description = "Messaging";

                intentList.add( new ShareOption( shareIntent, name, description, ri.loadIcon( packageManager ) ) );
            }
        }

        // An empty mailto address matches email clients without naming a recipient.
        Intent emailIntent = new Intent( Intent.ACTION_SENDTO, Uri.fromParts( "mailto", "", null ) );
        List<ResolveInfo> emailIntentMatches = packageManager.queryIntentActivities( emailIntent, 0 );

        for ( int i = 0; i < emailIntentMatches.size(); i++ )
        {
            ResolveInfo ri = emailIntentMatches.get( i );

            // The same mailto action that found the client, with the component, subject and text
            // extras.
            Intent shareIntent = new Intent( Intent.ACTION_SENDTO, Uri.fromParts( "mailto", "", null ) );
            shareIntent.setComponent( new ComponentName( ri.activityInfo.packageName, ri.activityInfo.name ) );

            shareIntent.putExtra( Intent.EXTRA_SUBJECT, subject );
            shareIntent.putExtra( Intent.EXTRA_TEXT, text + appPackageName );

            String name = ri.loadLabel( packageManager ).toString();
            intentList.add( new ShareOption( shareIntent, name, name, ri.loadIcon( packageManager ) ) );
        }

        return intentList;
    }

    /**
     * Shares a study aid listing: listingType picks the image asset, and the body is a link line
     * built from listingId followed by studyAidDescription on the next line. listingType must be
     * non-null, since it is lower-cased, and Globals.profile must be set whenever an email client
     * resolves.
     */
    public static List<ShareOption> getShareIntentsForStudyAid( Context context, PackageManager packageManager, int listingId, String listingType, String studyAidDescription )
    {
        List<ShareOption> intentList = new ArrayList<>();

        Intent sendIntent = new Intent( Intent.ACTION_SEND );

        // Lower-cased with Locale.ROOT so the device language cannot alter letters, and
        // underscores are removed: "AB_CD" becomes "sharing_abcd.png".
        String fileName = String.format( "sharing_%s.png", listingType.toLowerCase( Locale.ROOT ).replace( "_", "" ) );

        Log.d( "FILENAME", fileName );

        // The copy runs once, before either loop, even if no chosen target attaches the image; uri
        // is null when the copy failed.
        Uri uri = copyAssets( context, fileName );

        // The type is set only for the query, so apps that accept images but not plain text never
        // appear.
        sendIntent.setType( "text/plain" );
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities( sendIntent, 0 );

        for ( int i = 0; i < resInfo.size(); i++ )
        {
            ResolveInfo ri = resInfo.get( i );
            String packageName = ri.activityInfo.packageName;

            Log.i( "package name", packageName );

            if ( packageName.contains( PLUS_PACKAGE_NAME ) || packageName.contains( PINTEREST_PACKAGE_NAME )
                    || packageName.contains( INSTAGRAM_PACKAGE_NAME ) || packageName.contains( TWITTER_PACKAGE_NAME )
                    || packageName.contains( WHATSAPP_PACKAGE_NAME )
                    || packageName.contains( MESSAGING_PACKAGE_NAME ) || packageName.contains( FACEBOOK_PACKAGE_NAME ) )
            {
                Intent shareIntent = new Intent();
                shareIntent.setComponent( new ComponentName( packageName, ri.activityInfo.name ) );
                shareIntent.setAction( Intent.ACTION_SEND );
                // Lets the target read the attached image through ShareFileProvider.
                shareIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );

                shareIntent.putExtra( Intent.EXTRA_TEXT, String.format( "https://www.obdevan.com/p/%s\n%s", listingId, studyAidDescription ) );

                // Because matching uses contains, a package matching several fragments takes the
                // first branch in this chain. Image-carrying targets get EXTRA_STREAM plus an
                // image type; the others get text only.
                if ( packageName.contains( PLUS_PACKAGE_NAME ) )
                    shareIntent.setType( "text/plain" );
                else if ( packageName.contains( TWITTER_PACKAGE_NAME ) )
                {
                    shareIntent.setType( "image/jpeg" );
                    shareIntent.putExtra( Intent.EXTRA_STREAM, uri );
                }
                else if ( packageName.contains( MESSAGING_PACKAGE_NAME ) )
                    shareIntent.setType( "text/plain" );
                else if ( packageName.contains( FACEBOOK_PACKAGE_NAME ) )
                    shareIntent.setType( "text/plain" );
                else if ( packageName.contains( WHATSAPP_PACKAGE_NAME ) )
                    shareIntent.setType( "text/plain" );
                else if ( packageName.contains( INSTAGRAM_PACKAGE_NAME ) )
                {
                    shareIntent.setType( "image/jpeg" );
                    shareIntent.putExtra( Intent.EXTRA_STREAM, uri );
                }
                else if ( packageName.contains( PINTEREST_PACKAGE_NAME ) )
                {
                    shareIntent.setType( "image/jpeg" );
                    shareIntent.putExtra( Intent.EXTRA_STREAM, uri );
                }

                String name = ri.loadLabel( packageManager ).toString();

                String description = name;

                if ( packageName.contains( MESSAGING_PACKAGE_NAME ) )
                    description = "Messaging";

                intentList.add( new ShareOption( shareIntent, name, description, ri.loadIcon( packageManager ) ) );
            }
        }

        Intent emailIntent = new Intent( Intent.ACTION_SENDTO, Uri.fromParts( "mailto", "", null ) );
        List<ResolveInfo> emailIntentMatches = packageManager.queryIntentActivities( emailIntent, 0 );

        for ( int i = 0; i < emailIntentMatches.size(); i++ )
        {
            ResolveInfo ri = emailIntentMatches.get( i );

            // A send with the image attached, which the client is let read.
            Intent shareIntent = new Intent( Intent.ACTION_SEND );
            // The email type follows whether an image is attached, falling back to plain text when
            // the copy failed.
            shareIntent.setType( uri != null ? "image/png" : "text/plain" );
            shareIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
            shareIntent.setComponent( new ComponentName( ri.activityInfo.packageName, ri.activityInfo.name ) );

            // The subject resource has [author] and [type] placeholders, replaced by the profile
            // name and the readable listing type.
            shareIntent.putExtra( Intent.EXTRA_SUBJECT, context.getString( R.string.share_resource_subject ).replace( "[author]", Globals.profile.getName() ).replace( "[type]", StudyAidListing.getTypeString( context, listingType ) ) );

            // Set even when uri is null, in which case the extra holds null.
            shareIntent.putExtra( Intent.EXTRA_STREAM, uri );

            shareIntent.putExtra( Intent.EXTRA_TEXT, String.format( "https://www.obdevan.com/p/%s\n%s", listingId, studyAidDescription ) );

            String name = ri.loadLabel( packageManager ).toString();
            intentList.add( new ShareOption( shareIntent, name, name, ri.loadIcon( packageManager ) ) );
        }

        return intentList;
    }

    /**
     * Copies an asset to the external files directory so it can be shared with other apps, which
     * read it through ShareFileProvider. A failed copy gives no URI.
     */
    private static Uri copyAssets( Context context, String fileName )
    {
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        OutputStream out = null;
        File outFile = null;

        try
        {
            in = assetManager.open( fileName );
            // The same file name is reused on each call, and FileOutputStream truncates, so the
            // shared file is overwritten rather than accumulating copies.
            outFile = new File( context.getExternalFilesDir( null ), fileName );
            out = new FileOutputStream( outFile );
            copyFile( in, out );
        }
        catch ( IOException ioe )
        {
            CrashlyticsHelper.logNonFatalException( context, new ObdeVanException( "ShareUtils.copyAssets:" + String.format( "An exception occurred when trying to get the URI for asset %s: %s", fileName, ioe.getMessage() ), ioe ) );
            // Clearing outFile makes the final step return null instead of a URI to a partial
            // file.
            outFile = null;
        }
        finally
        {
            try
            {
                // Both streams are closed here whatever happened, and out is flushed first; a
                // failure while closing escapes as an unchecked ObdeVanException, unlike a copy
                // failure, which is only logged.
                if ( in != null )
                    in.close();

                if ( out != null )
                {
                    out.flush();
                    out.close();
                }
            }
            catch ( Exception ex )
            {
                throw new ObdeVanException( String.format( "An exception occurred when trying close streams for asset %s: %s", fileName, ex.getMessage() ) );
            }
        }

        // ShareFileProvider turns the file into the URI that the share intents carry.
        return outFile != null ? ShareFileProvider.getUri( context, outFile ) : null;
    }

    /**
     * Used as a supporting method in copyAssets
     */
    private static void copyFile( InputStream in, OutputStream out ) throws IOException
    {
        // Reads in 1024-byte chunks and writes only the bytes each read returned, so a 2500-byte
        // asset goes out as 1024, 1024 and 452 bytes until read returns -1.
        byte[] buffer = new byte[1024];
        int read;

        while ( ( read = in.read( buffer ) ) != -1 )
            out.write( buffer, 0, read );
    }

}
