/*
 * Plain data holders for one ad or app suggestion shown to the user. The string constants give the
 * expected values for the two ad kinds and the two suggestion kinds. The nested MixedFeed uses
 * Gson @SerializedName keys to take a feed response whose poems, ads and user suggestions stay as
 * raw JsonElement trees. Every field is mutable through setters, and nothing here checks that
 * adType or suggestionType holds one of the constants.
 */
package ixveria.com.br.meupoema.models;

import com.google.gson.annotations.SerializedName;

import com.google.gson.JsonElement;

public class AdSuggestion {
    // Ad TYPES:
    public static final String AD_TYPE_IMAGE = "TYPE_IMAGE";
    public static final String AD_TYPE_TEXT = "TYPE_TEXT";

    // Suggestion TYPES:
    public static final String AD_SUGGESTION_TYPE_ADVERTISE = "TYPE_AD";
    public static final String AD_SUGGESTION_TYPE_APP = "TYPE_APP";

    private String suggestionType;
    private String adType;
    private String advertiserProfilePicture;
    private String productOwnerName;
    private String productInfo;
    private String productPicture;
    private String goLink;
    private String visitButtonTitle;

    /**
     * adType comes first here although suggestionType is declared first; both are Strings, so
     * swapping the two arguments still compiles and silently stores each value in the other field.
     */
    public AdSuggestion(String adType, String suggestionType, String advertiserProfilePicture, String productOwnerName, String productInfo, String productPicture, String goLink, String visitButtonTitle) {
        this.adType = adType;
        this.suggestionType = suggestionType;
        this.advertiserProfilePicture = advertiserProfilePicture;
        this.productOwnerName = productOwnerName;
        this.productInfo = productInfo;
        this.productPicture = productPicture;
        this.goLink = goLink;
        this.visitButtonTitle = visitButtonTitle;
    }

    public String getAdType() {
        return adType;
    }

    public String getAdvertiserProfilePicture() {
        return advertiserProfilePicture;
    }

    public String getGoLink() {
        return goLink;
    }

    public String getProductInfo() {
        return productInfo;
    }

    public String getProductOwnerName() {
        return productOwnerName;
    }

    public String getProductPicture() {
        return productPicture;
    }

    public String getSuggestionType() {
        return suggestionType;
    }

    public String getVisitButtonTitle() {
        return visitButtonTitle;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public void setAdvertiserProfilePicture(String advertiserProfilePicture) {
        this.advertiserProfilePicture = advertiserProfilePicture;
    }

    public void setGoLink(String goLink) {
        this.goLink = goLink;
    }

    public void setProductInfo(String productInfo) {
        this.productInfo = productInfo;
    }

    public void setProductOwnerName(String productOwnerName) {
        this.productOwnerName = productOwnerName;
    }

    public void setProductPicture(String productPicture) {
        this.productPicture = productPicture;
    }

    public void setSuggestionType(String suggestionType) {
        this.suggestionType = suggestionType;
    }

    public void setVisitButtonTitle(String visitButtonTitle) {
        this.visitButtonTitle = visitButtonTitle;
    }

    @Override
    public String toString() {
        // Debug text with every field in single quotes; a null field prints as 'null' rather than
        // being skipped.
        return "SixAdsItem{" +
                "adType='" + adType + '\'' +
                ", suggestionType='" + suggestionType + '\'' +
                ", advertiserProfilePicture='" + advertiserProfilePicture + '\'' +
                ", productOwnerName='" + productOwnerName + '\'' +
                ", productInfo='" + productInfo + '\'' +
                ", productPicture='" + productPicture + '\'' +
                ", goLink='" + goLink + '\'' +
                ", visitButtonTitle='" + visitButtonTitle + '\'' +
                '}';
    }

    /**
     * Keeps each feed section as an unparsed JsonElement, so the shape of poems, ads_list and
     * user_suggestions is decided by whoever reads them, not at deserialization time.
     */
    public static class MixedFeed {
        @SerializedName("poems")
        private JsonElement poems;

        /**
         * Declared as Integer rather than int, so a response without latest_poem_id leaves this
         * null instead of 0.
         */
        @SerializedName("latest_poem_id")
        private Integer latestPoemId;

        @SerializedName("ads_list")
        private JsonElement adsList;

        /**
         * A single field backs both the profile and the user suggestion accessors, so whichever
         * setter runs last decides what both getters return.
         */
        @SerializedName("user_suggestions")
        private JsonElement userSuggestions;

        public JsonElement getAdsList() {
            return adsList;
        }

        public Integer getLatestPoemId() {
            return latestPoemId;
        }

        public JsonElement getPoems() {
            return poems;
        }

        /**
         * Same value as getUserSuggestions; both read userSuggestions.
         */
        public JsonElement getProfileSuggestions() {
            return userSuggestions;
        }

        public JsonElement getUserSuggestions() {
            return userSuggestions;
        }

        public void setAdsList(JsonElement adsList) {
            this.adsList = adsList;
        }

        public void setLatestPoemId(Integer latestPoemId) {
            this.latestPoemId = latestPoemId;
        }

        public void setPoems(JsonElement poems) {
            this.poems = poems;
        }

        /**
         * Writes the same field as setUserSuggestions.
         */
        public void setProfileSuggestions(JsonElement userSuggestions) {
            this.userSuggestions = userSuggestions;
        }

        public void setUserSuggestions(JsonElement userSuggestions) {
            this.userSuggestions = userSuggestions;
        }

        @Override
        public String toString() {
            // latestPoemId is not included in this text, so two feeds differing only in that id
            // print the same.
            return "MixedFeed{" +
                    "poems=" + poems +
                    "user_suggestions=" + userSuggestions +
                    ", ads_list=" + adsList +
                    '}';
        }
    }
}
