package com.weather.kamranmaharov.bizimhava.remotefetchers;

import java.io.InputStream;

public interface RemoteFetcher {
    /**
     * fetches data from remote server using api_key & param
     */
    InputStream getData(String api_key, String param);

}
