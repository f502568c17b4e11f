package pl.syrato.ispeedtest;

import java.util.Locale;

import pl.syrato.ispeedtest.engine.Server;
import pl.syrato.ispeedtest.engine.Validator;

/** Builds the address of the speed test page on the default server. */
public class UrlBuilder {

    public static String build( int width, int height, Skin skin ) {
        Server server = Validator.defaultServer;
        return server.getScheme() + "://" + server.getDomain() + "/?width=" + width + "&height=" + height
                + "&skin=" + skin.name().toLowerCase( Locale.US );
    }

}
