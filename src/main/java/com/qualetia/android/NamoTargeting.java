/*
 * Collects optional facts about the user on a plain mutable object. Each unset field holds a
 * marker meaning "not known": an UNKNOWN constant whose string is null, an age of -1, a null
 * birthday or search terms, or an empty set. Interests and keywords stay in the order they were
 * first added, without duplicates.
 */
package com.qualetia.android;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What an app knows of its user, sent with an ad request so that the ads suit them. Whatever is
 * left unset is not sent.
 */
public class NamoTargeting {

    /**
     * The birthday of a user whose birthday is not known.
     */
    public static final Date NO_BIRTHDAY = null;

    /**
     * Each constant's {@code toString} is the value sent; that of UNKNOWN is null, so it is not sent.
     */
    public enum Gender {
        UNKNOWN(null), MALE("male"), FEMALE("female");

        private final String value;

        Gender(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum Education {
        /**
         * Follows the same rule as Gender: UNKNOWN gives null.
         */
        UNKNOWN(null), HIGH_SCHOOL("high_school"), COLLEGE("college"), GRADUATE("graduate");

        private final String value;

        Education(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum RelationshipStatus {
        /**
         * As with Gender and Education, the null string of UNKNOWN marks the field as unset.
         */
        UNKNOWN(null), SINGLE("single"), IN_RELATIONSHIP("in_relationship"), MARRIED("married");

        private final String value;

        RelationshipStatus(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private Gender gender = Gender.UNKNOWN;
    private Education education = Education.UNKNOWN;
    private RelationshipStatus relationshipStatus = RelationshipStatus.UNKNOWN;
    /**
     * setAge stores any value as given; only this starting -1 marks the age as not known.
     */
    private int age = -1;
    private String searchTerms;
    private Date birthDay = NO_BIRTHDAY;
    /**
     * LinkedHashSet drops a repeated value and keeps the order of first insertion, so the tests
     * see "cooking" before "cycling".
     */
    private final Set<String> interests = new LinkedHashSet<String>();
    private final Set<String> keywords = new LinkedHashSet<String>();

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public Education getEducation() {
        return education;
    }

    public void setEducation(Education education) {
        this.education = education;
    }

    public RelationshipStatus getRelationshipStatus() {
        return relationshipStatus;
    }

    public void setRelationshipStatus(RelationshipStatus relationshipStatus) {
        this.relationshipStatus = relationshipStatus;
    }

    /**
     * @return the user's age, or -1 when it is not known.
     */
    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getSearchTerms() {
        return searchTerms;
    }

    public void setSearchTerms(String searchTerms) {
        // Null, the starting value, means there are no search terms.
        this.searchTerms = searchTerms;
    }

    /**
     * @return the user's birthday, or {@link #NO_BIRTHDAY}.
     */
    public Date getBirthDay() {
        return birthDay;
    }

    public void setBirthDay(Date birthDay) {
        // The tests show the birthday sent as a year-month-day string.
        this.birthDay = birthDay;
    }

    public Collection<String> getInterests() {
        // Returns the live set, so changes made through it alter what this object holds.
        return interests;
    }

    public void addInterest(String interest) {
        interests.add(interest);
    }

    /**
     * @return the app's own hints of what suits the user.
     */
    public Set<String> getKeywords() {
        // Also the live set, not a copy.
        return keywords;
    }

    public void addKeyword(String keyword) {
        keywords.add(keyword);
    }
}
