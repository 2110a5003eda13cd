/*
 * Models the single interface section: login credentials, local addresses, DNS servers, allowed
 * networks, per-application include or exclude lists, a country code, an include flag and an
 * optional MTU. Interface.parse turns "key = value" lines into calls on the nested Builder. The
 * Builder's build checks required and conflicting fields before the private constructor copies
 * everything over. After construction, the address, DNS and allowed-network sets stay mutable and
 * are rewritten in place by the replace*ByIndex methods, while the application sets are read-only.
 * toQuickString, toUserspaceString and getRouteTables render the current state as text.
 */
package com.meldebex.config;

import com.meldebex.config.BadConfigException.Location;
import com.meldebex.config.BadConfigException.Reason;
import com.meldebex.config.BadConfigException.Section;
import com.meldebex.util.NonNullForAll;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@NonNullForAll
public final class Interface {
    /**
     * Inclusive bounds for the country code, 0 to 65535, enforced by Builder.setCountryCode.
     */
    private static final int MIN_COUNTRY_CODE = 0;
    private static final int MAX_COUNTRY_CODE = 0xFFFF;
    private String userType; //信息类型
    private String userName;//用户名
    private String userPassword;//用户密码
    private Set<InetNetwork> addresses;//本地虚拟ip地址
    private Set<InetAddress> dnsServers;//dns地址
    private Set<String> dnsSearchDomains;//dns search domain
    /**
     * Starts as "- offline" and changes only through settingConnectInfo; it is not part of equals
     * or hashCode, and no parsed key sets it.
     */
    private String connectStatus = "- offline";
    /**
     * Cache for getRouteTables, which rebuilds it on every call rather than reading it back.
     */
    private String routeTables;//路由表
    private Integer countryCode;//外网代理使用的国家代码
    /**
     * Holds 0 or 1, the only values Builder.setEnableIncluded accepts; it is 0 when the key is
     * absent.
     */
    private Integer enableIncluded;
    /**
     * Empty when no MTU was given or when it was given as 0.
     */
    private final Optional<Integer> mtu;

    /**
     * Filled from the builder's allowed networks and rewritten by replaceAllowedIpsByIndex;
     * getRouteTables and toUserspaceString render it, but toQuickString does not.
     */
    private Set<InetNetwork> allowedNets;
    private Set<String> excludedApplications;//排除的网络应用
    private Set<String> includedApplications;//包含的网络应用

    private String InetNetworkToString(Set<InetNetwork> list){
        String str = "";
        for(final InetNetwork inetNetwork : list){
            str += inetNetwork.toString() + "\n";
        }
        return str;
    }

    /**
     * Recomputes the text from allowedNets on each call, so it reflects edits made by
     * replaceAllowedIpsByIndex.
     */
    public String getRouteTables(){
        this.routeTables = InetNetworkToString(allowedNets);
        return this.routeTables;
    }
    public String getConnectStatus(){
        return this.connectStatus;
    }
    /**
     * Attribute.parse splits each line into a key and a value, and a line it cannot split raises
     * SYNTAX_ERROR. Keys match case-insensitively. Single-valued keys such as UserName keep their
     * last occurrence, while Address, DNS and the application lists accumulate across repeated
     * lines.
     */
    public static Interface parse(final Iterable<? extends CharSequence> lines) throws BadConfigException {
        final Builder builder = new Builder();
        for (final CharSequence line : lines) {
            final Attribute attribute = Attribute.parse(line)//返回键值对 attribute.key & attribute.value
                    .orElseThrow(() -> new BadConfigException(Section.INTERFACE, Location.TOP_LEVEL, Reason.SYNTAX_ERROR, line));
            switch (attribute.getKey().toLowerCase(Locale.ENGLISH)) {//解析键值对
                case "usertype":
                    builder.parseUserType(attribute.getValue());
                    break;
                case "username":
                    builder.parseUserName(attribute.getValue());
                    break;
                case "userpassword":
                    builder.parseUserPassword(attribute.getValue());
                    break;
                case "address":
                    builder.parseAddresses(attribute.getValue());
                    break;
                case "dns":
                    builder.parseDnsServers(attribute.getValue());
                    break;
                case "excludedapplications":
                    builder.parseExcludedApplications(attribute.getValue());
                    break;
                case "includedapplications":
                    // "appempty" is the placeholder toQuickString writes when neither application
                    // list has entries, so reading it back adds nothing and the round trip stays
                    // symmetric.
                    if(!attribute.getValue().equals("appempty")) {
                        builder.parseIncludedApplications(attribute.getValue());
                    }
                    break;
                case "countrycode":
                    builder.parseCountryCode(attribute.getValue());
                    break;
                case "enableincluded":
                    builder.parseEnableIncluded(attribute.getValue());
                    break;
                case "mtu":
                    builder.parseMtu(attribute.getValue());
                    break;
                // Any key not listed above, including one for allowed networks, fails the whole
                // parse with UNKNOWN_ATTRIBUTE.
                default:
                    throw new BadConfigException(Section.INTERFACE, Location.TOP_LEVEL, Reason.UNKNOWN_ATTRIBUTE, attribute.getKey());
            }
        }
        return builder.build();
    }




    /**
     * Each set is copied into a new LinkedHashSet, which keeps insertion order and detaches it
     * from the builder. Only the application sets are wrapped as unmodifiable; the address, DNS
     * and allowed-network sets stay editable for the replace methods. The DNS search domains
     * always start empty because no key fills them.
     */
    private Interface(final Builder builder) {
        userType = builder.userType;
        userName = builder.userName;
        userPassword = builder.userPassword;
        addresses = new LinkedHashSet<>(builder.addresses);
        dnsServers = new LinkedHashSet<>(builder.dnsServers);
        dnsSearchDomains = new LinkedHashSet<>();
        allowedNets = new LinkedHashSet<>(builder.allowedIps);
        excludedApplications = Collections.unmodifiableSet(new LinkedHashSet<>(builder.excludedApplications));
        includedApplications = Collections.unmodifiableSet(new LinkedHashSet<>(builder.includedApplications));
        countryCode = builder.countryCode;
        enableIncluded = builder.enableIncluded;
        mtu = builder.mtu;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof Interface))
            return false;
        final Interface other = (Interface) obj;
        // Compares every parsed field except the allowed networks, search domains and connection
        // status; Builder.build and the builder defaults ensure that each compared object is
        // non-null.
        return addresses.equals(other.addresses)
                && dnsServers.equals(other.dnsServers)
                && userType.equals(other.userType)
                && userName.equals(other.userName)
                && userPassword.equals(other.userPassword)
                && excludedApplications.equals(other.excludedApplications)
                && includedApplications.equals(other.includedApplications)
                && countryCode.equals(other.countryCode)
                && enableIncluded.equals(other.enableIncluded)
                && mtu.equals(other.mtu);
    }


    public String getUserType() {
        return userType;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public Set<InetNetwork> getAddresses() {
        return addresses;
    }

    public Set<InetNetwork> getAllowedIps() {
        return allowedNets;
    }

    public void settingConnectInfo(String status){
        this.connectStatus = status;
    }

    public void replaceAddressesByIndex(String address, int mask, int index) throws Exception {
        if(!addresses.isEmpty()){
            addresses.clear();
        }
        try {
            if (address.isEmpty() || mask < 0 || mask>32)//输空IP地址返回
                return;
            int counter = 0;
            Iterator<InetNetwork> it = addresses.iterator();
            while(it.hasNext()) {
                InetNetwork tmpAddr = it.next();
                if (counter == index) {
                    tmpAddr.replaceInetNetwork(address, mask);
                    return;
                }
                counter++;
            }
            // A parse failure, such as an unreadable address, reaches the caller after the clear
            // has already happened.
            InetNetwork adder = InetNetwork.parse(address + "/" + mask);
            addresses.add(adder);
        } catch (Exception except){
            throw except;
        }
        return;
    }

    public void replaceAllowedIpsByIndex(String allowedIps, int mask, int index) throws Exception {
        if(index == 0){
            allowedNets.clear();
        }
        try {
            if (!allowedIps.isEmpty() && mask >= 0 && mask<=32) {
                InetNetwork adder = InetNetwork.parse(allowedIps + "/" + mask);
                allowedNets.add(adder);
            }
        } catch (Exception except){
            throw except;
        }
    }

    /**
     * Replaces the DNS set with at most one server. The set is always cleared, and a mask of 0
     * stops there, leaving no DNS servers. Otherwise, a non-empty address with a mask from 1 to 32
     * is parsed and becomes the only entry; the mask only gates this step and is not stored.
     */
    public void replaceDnsServersByIndex(String dnsstring, int mask, int index) throws Exception {
        if(!dnsServers.isEmpty()){
            dnsServers.clear();
        }
        if(mask == 0){
            return;
        }
        try {
            if (!dnsstring.isEmpty() && mask >= 0 && mask<=32) {
                InetAddress adder = InetAddresses.parse(dnsstring);
                dnsServers.add(adder);
            }
        } catch (Exception except){
            throw except;
        }
    }

    public Set<InetAddress> getDnsServers() {
        return dnsServers;
    }

    public Set<String> getDnsSearchDomains() {
        return dnsSearchDomains;
    }

    public Set<String> getExcludedApplications() {
        return excludedApplications;
    }
    public Set<String> getIncludedApplications() {
        return includedApplications;
    }

    public Integer getCountryCode() { return countryCode; }
    public Integer getEnableIncluded() { return enableIncluded;}


    public Optional<Integer> getMtu() {
        return mtu;
    }


    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares through the multiply-by-31 chain, so equal
        // interfaces get equal hashes.
        int hash = 31 + addresses.hashCode();
        hash = 31 * hash + dnsServers.hashCode();
        hash = 31 * hash + userType.hashCode();
        hash = 31 * hash + userName.hashCode();
        hash = 31 * hash + userPassword.hashCode();
        hash = 31 * hash + excludedApplications.hashCode();
        hash = 31 * hash + includedApplications.hashCode();
        hash = 31 * hash + countryCode.hashCode();
        hash = 31 * hash + enableIncluded.hashCode();
        hash = 31 * hash + mtu.hashCode();
        return hash;
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("(Interface ");
        if (!userType.isEmpty())
            sb.append("UserType = ").append(userType).append('\n');
        if (!userName.isEmpty())
            sb.append("UserName = ").append(userName).append('\n');
        if (!userPassword.isEmpty())
            sb.append("UserPassword = ").append(userPassword).append('\n');
        sb.append("CountryCode = ").append(countryCode).append('\n');
        sb.append(')');
        return sb.toString();
    }


    /**
     * Writes the state as "Key = value" lines in the form parse reads. Empty sets and empty
     * credentials are skipped, and only one application line is written: the excluded list comes
     * first, then the included list, else the "appempty" placeholder. EnableIncluded and
     * CountryCode are always written, MTU only when present, and allowed networks not at all.
     */
    public String toQuickString() {
        final StringBuilder sb = new StringBuilder();
        if (!addresses.isEmpty())
            sb.append("Address = ").append(Attribute.join(addresses)).append('\n');
        if (!dnsServers.isEmpty()) {
            // Prints DNS servers as bare host addresses, without the "hostname/" prefix that
            // InetAddress.toString can add.
            final List<String> dnsStrings = dnsServers.stream().map(InetAddress::getHostAddress).collect(Collectors.toList());
            sb.append("DNS = ").append(Attribute.join(dnsStrings)).append('\n');
        }
        if (!userType.isEmpty())
            sb.append("UserType = ").append(userType).append('\n');
        if (!userName.isEmpty())
            sb.append("UserName = ").append(userName).append('\n');
        if (!userPassword.isEmpty())
            sb.append("UserPassword = ").append(userPassword).append('\n');
        if (!excludedApplications.isEmpty())
            sb.append("ExcludedApplications = ").append(Attribute.join(excludedApplications)).append('\n');
        else if(!includedApplications.isEmpty())
            sb.append("IncludedApplications = ").append(Attribute.join(includedApplications)).append('\n');
        else
            sb.append("IncludedApplications = ").append("appempty").append('\n');
        sb.append("EnableIncluded = ").append(enableIncluded).append('\n');
        sb.append("CountryCode = ").append(countryCode).append('\n');
        mtu.ifPresent(m -> sb.append("MTU = ").append(m).append('\n'));
        return sb.toString();
    }

    /**
     * Emits the credentials, the country code and one "allowed_ip=" line per allowed network, with
     * no section header and no spaces around that last key's '='.
     */
    public String toUserspaceString() {
        final StringBuilder sb = new StringBuilder();
        if (!userType.isEmpty())
            sb.append("UserType = ").append(userType).append('\n');
        if (!userName.isEmpty())
            sb.append("UserName = ").append(userName).append('\n');
        if (!userPassword.isEmpty())
            sb.append("UserPassword = ").append(userPassword).append('\n');
        sb.append("CountryCode = ").append(countryCode).append('\n');
        for(final InetNetwork address : allowedNets){
            sb.append("allowed_ip=").append(address).append('\n');
        }
        return sb.toString();
    }


    /**
     * Collects values field by field: scalar setters overwrite, and the add methods accumulate
     * into insertion-ordered sets, where a duplicate is kept once. The defaults are 0 for the
     * country code and the include flag, and no MTU.
     */
    public static final class Builder {
        private String userType;
        private String userName;
        private String userPassword;
        private final Set<InetNetwork> addresses = new LinkedHashSet<>();
        private final Set<InetAddress> dnsServers = new LinkedHashSet<>();
        private final Set<InetNetwork> allowedIps = new LinkedHashSet<>();
        private final Set<String> excludedApplications = new LinkedHashSet<>();
        private final Set<String> includedApplications = new LinkedHashSet<>();
        private Integer countryCode = 0;
        private Integer enableIncluded = 0;
        private Optional<Integer> mtu = Optional.empty();


        public Builder setUserType(String userType){
            this.userType = userType;
            return this;
        }

        public Builder setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder setUserPassword(String userPassword) {
            this.userPassword = userPassword;
            return this;
        }

        public Builder addAddress(final InetNetwork address) {
            addresses.add(address);
            return this;
        }


        public Builder addAddresses(final Collection<InetNetwork> addresses) {
            this.addresses.addAll(addresses);
            return this;
        }


        public Builder addDnsServer(final InetAddress dnsServer) {
            dnsServers.add(dnsServer);
            return this;
        }


        public Builder addDnsServers(final Collection<? extends InetAddress> dnsServers) {
            this.dnsServers.addAll(dnsServers);
            return this;
        }


        public Builder addAllowedIp(final InetNetwork allowedIp) {
            allowedIps.add(allowedIp);
            return this;
        }


        /**
         * The three credentials must have been set, even to empty strings. The included and
         * excluded application lists cannot both be non-empty. Either failure raises
         * BadConfigException before any Interface exists.
         */
        public Interface build() throws BadConfigException {
            if (userType == null)
                throw new BadConfigException(Section.INTERFACE, Location.USER_TYPE, Reason.MISSING_ATTRIBUTE, null);
            if (userName == null)
                throw new BadConfigException(Section.INTERFACE, Location.USER_NAME, Reason.MISSING_ATTRIBUTE, null);
            if (userPassword == null)
                throw new BadConfigException(Section.INTERFACE, Location.USER_PASSWORD, Reason.MISSING_ATTRIBUTE, null);

            if(!includedApplications.isEmpty() && !excludedApplications.isEmpty()) {
                throw new BadConfigException(Section.INTERFACE, Location.INCLUDED_APPLICATIONS, Reason.INVALID_KEY, null);
            }
            return new Interface(this);
        }


        public Builder excludeApplication(final String appId) {
            excludedApplications.add(appId);
            return this;
        }

        public Builder excludeApplications(final Collection<String> appIds) {
            excludedApplications.addAll(appIds);
            return this;
        }

        public Builder includeApplication(final String appId) {
            includedApplications.add(appId);
            return this;
        }

        public Builder includeApplications(final Collection<String> appIds) {
            includedApplications.addAll(appIds);
            return this;
        }


        /**
         * A null value is reported as a missing attribute rather than stored, matching how build
         * treats an unset credential.
         */
        public Builder parseUserType(final CharSequence userType) throws BadConfigException {
            if(userType == null)
                throw new BadConfigException(Section.INTERFACE, Location.USER_TYPE, Reason.MISSING_ATTRIBUTE, null);
            return setUserType(userType.toString());
        }

        public Builder parseUserName(final CharSequence userName) throws BadConfigException {
            if(userName == null)
                throw new BadConfigException(Section.INTERFACE, Location.USER_NAME, Reason.MISSING_ATTRIBUTE, null);
            return setUserName(userName.toString());
        }

        public Builder parseUserPassword(final CharSequence userPassword) throws BadConfigException {
            if(userPassword == null)
                throw new BadConfigException(Section.INTERFACE, Location.USER_PASSWORD, Reason.MISSING_ATTRIBUTE, null);
            return setUserPassword(userPassword.toString());
        }

        /**
         * Each piece from Attribute.split must be CIDR text. The first bad piece aborts with
         * BadConfigException, and the pieces before it have already been added to this builder.
         */
        public Builder parseAddresses(final CharSequence addresses) throws BadConfigException {
            try {
                for (final String address : Attribute.split(addresses))
                    addAddress(InetNetwork.parse(address));
            } catch (final ParseException e) {
                throw new BadConfigException(Section.INTERFACE, Location.ADDRESS, e);
            }
            return this;
        }


        /**
         * Follows the same rules as parseAddresses but fills the allowed-network set.
         */
        public Builder parseAllowedIPs(final CharSequence allowedIps) throws BadConfigException {
            try {
                for (final String allowedIp : Attribute.split(allowedIps))
                    addAllowedIp(InetNetwork.parse(allowedIp));
            } catch (final ParseException e) {
                throw new BadConfigException(Section.INTERFACE, Location.ALLOWED_IPS, e);
            }
            return this;
        }


        /**
         * Each piece must be a bare address with no prefix; a failure is reported under the DNS
         * location.
         */
        public Builder parseDnsServers(final CharSequence dnsServers) throws BadConfigException {
            try {
                for (final String dnsServer : Attribute.split(dnsServers))
                    addDnsServer(InetAddresses.parse(dnsServer));
            } catch (final ParseException e) {
                throw new BadConfigException(Section.INTERFACE, Location.DNS, e);
            }
            return this;
        }

        public Builder parseExcludedApplications(final CharSequence excludedApplications) {
            return excludeApplications(List.of(Attribute.split(excludedApplications)));
        }

        public Builder parseIncludedApplications(final CharSequence includedApplications) {
            return includeApplications(List.of(Attribute.split(includedApplications)));
        }


        /**
         * Non-numeric text such as "abc" fails with NumberFormatException, which is wrapped
         * together with the offending text; numeric text goes on to the range check in
         * setCountryCode.
         */
        public Builder parseCountryCode(final String countryCode) throws BadConfigException {
            try {
                return setCountryCode(Integer.parseInt(countryCode));
            } catch (final NumberFormatException e) {
                throw new BadConfigException(Section.INTERFACE, Location.COUNTRY_CODE, countryCode, e);
            }
        }

        public Builder parseEnableIncluded(final String enableIncluded) throws BadConfigException {
            try {
                return setEnableIncluded(Integer.parseInt(enableIncluded));
            } catch (final NumberFormatException e) {
                throw new BadConfigException(Section.INTERFACE, Location.ENABLE_INCLUDED, enableIncluded, e);
            }
        }

        public Builder parseMtu(final String mtu) throws BadConfigException {
            try {
                return setMtu(Integer.parseInt(mtu));
            } catch (final NumberFormatException e) {
                throw new BadConfigException(Section.INTERFACE, Location.MTU, mtu, e);
            }
        }

        /**
         * Rejects values outside 0 to 65535, then stores 0 as 86. A CountryCode of 0 is therefore
         * read back as 86, while a config with no CountryCode line keeps the builder default of 0.
         */
        public Builder setCountryCode(final int countryCode) throws BadConfigException {
            if (countryCode < MIN_COUNTRY_CODE || countryCode > MAX_COUNTRY_CODE)
                throw new BadConfigException(Section.INTERFACE, Location.COUNTRY_CODE, Reason.INVALID_VALUE, String.valueOf(countryCode));
            this.countryCode = countryCode;
            if(this.countryCode == 0){
                this.countryCode = 86;      //默认区号为中国
            }
            return this;
        }

        /**
         * Only 0 and 1 are accepted; "2" parses as a number but fails here with INVALID_VALUE.
         */
        public Builder setEnableIncluded(final int enableIncluded) throws BadConfigException {
            if (enableIncluded != 0 && enableIncluded != 1)
                throw new BadConfigException(Section.INTERFACE, Location.ENABLE_INCLUDED, Reason.INVALID_VALUE, String.valueOf(enableIncluded));
            this.enableIncluded = enableIncluded;
            return this;
        }

        /**
         * Negative values are rejected and 0 means no MTU, so "MTU = 0" yields an empty Optional
         * and toQuickString then leaves out the MTU line.
         */
        public Builder setMtu(final int mtu) throws BadConfigException {
            if (mtu < 0)
                throw new BadConfigException(Section.INTERFACE, Location.MTU, Reason.INVALID_VALUE, String.valueOf(mtu));
            this.mtu = mtu == 0 ? Optional.empty() : Optional.of(mtu);
            return this;
        }
    }
}
