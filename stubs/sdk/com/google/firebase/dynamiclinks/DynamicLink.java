package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * Stand-in for Firebase Dynamic Links' DynamicLink and its builders, written from this app's
 * calls. getUri is the long link: the domain prefix as given, then the
 * deep link and the Android, iOS and social parameters given, as query parameters
 * (link, apn, afl, amv, ibi, isi, imv, ifl, st).
 */
public class DynamicLink {

    private final Uri uri;

    DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static class Builder {

        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters = new AndroidParameters.Builder(null).build();
        private IosParameters iosParameters = new IosParameters.Builder(null).build();
        private SocialMetaTagParameters socialMetaTagParameters = new SocialMetaTagParameters.Builder().build();

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        public Builder setIosParameters(IosParameters iosParameters) {
            this.iosParameters = iosParameters;
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters socialMetaTagParameters) {
            this.socialMetaTagParameters = socialMetaTagParameters;
            return this;
        }

        /**
         * Only the long link is built; Firebase's Builder also offers buildShortDynamicLink, which
         * this class lacks.
         */
        public DynamicLink buildDynamicLink() {
            Uri.Builder builder = Uri.parse(domainUriPrefix.replaceAll("/+$", "") + "/").buildUpon();
            append(builder, "link", link);
            append(builder, "apn", androidParameters.packageName);
            append(builder, "afl", androidParameters.fallbackUrl);
            append(builder, "amv", androidParameters.minimumVersion);
            append(builder, "ibi", iosParameters.bundleId);
            append(builder, "isi", iosParameters.appStoreId);
            append(builder, "imv", iosParameters.minimumVersion);
            append(builder, "ifl", iosParameters.fallbackUrl);
            // Only the title is sent; Firebase's SocialMetaTagParameters.Builder also sets a
            // description and image (sd, si).
            append(builder, "st", socialMetaTagParameters.title);
            return new DynamicLink(builder.build());
        }

        private static void append(Uri.Builder builder, String key, Object value) {
            if (value != null)
                builder.appendQueryParameter(key, value.toString());
        }
    }

    public static class AndroidParameters {

        private final String packageName;
        private final Uri fallbackUrl;
        private final Integer minimumVersion;

        AndroidParameters(String packageName, Uri fallbackUrl, Integer minimumVersion) {
            this.packageName = packageName;
            this.fallbackUrl = fallbackUrl;
            this.minimumVersion = minimumVersion;
        }

        public static class Builder {

            private final String packageName;
            private Uri fallbackUrl;
            private Integer minimumVersion;

            /**
             * Firebase also has a no-argument Builder that takes the app's own package name; here
             * the name must be given, and null leaves apn out of the link.
             */
            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public Builder setFallbackUrl(Uri fallbackUrl) {
                this.fallbackUrl = fallbackUrl;
                return this;
            }

            public Builder setMinimumVersion(int minimumVersion) {
                this.minimumVersion = minimumVersion;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName, fallbackUrl, minimumVersion);
            }
        }
    }

    public static class IosParameters {

        private final String bundleId;
        private final String appStoreId;
        private final String minimumVersion;
        private final Uri fallbackUrl;

        IosParameters(String bundleId, String appStoreId, String minimumVersion, Uri fallbackUrl) {
            this.bundleId = bundleId;
            this.appStoreId = appStoreId;
            this.minimumVersion = minimumVersion;
            this.fallbackUrl = fallbackUrl;
        }

        public static class Builder {

            private final String bundleId;
            private String appStoreId;
            private String minimumVersion;
            private Uri fallbackUrl;

            /**
             * Firebase's iOS Builder also sets a custom scheme and an iPad bundle and fallback,
             * none of which are kept here.
             */
            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public Builder setAppStoreId(String appStoreId) {
                this.appStoreId = appStoreId;
                return this;
            }

            public Builder setMinimumVersion(String minimumVersion) {
                this.minimumVersion = minimumVersion;
                return this;
            }

            public Builder setFallbackUrl(Uri fallbackUrl) {
                this.fallbackUrl = fallbackUrl;
                return this;
            }

            public IosParameters build() {
                return new IosParameters(bundleId, appStoreId, minimumVersion, fallbackUrl);
            }
        }
    }

    public static class SocialMetaTagParameters {

        private final String title;

        SocialMetaTagParameters(String title) {
            this.title = title;
        }

        public static class Builder {

            private String title;

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(title);
            }
        }
    }
}
