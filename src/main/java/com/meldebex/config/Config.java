/*
 * Reads a text configuration made of one [Interface] section and turns it into a holder of a
 * single Interface. The static parse methods strip comments and blank lines and collect the
 * section's lines. They hand those lines to Config.Builder.parseInterface, which delegates to
 * Interface.parse, and then build the result. The to*String methods render the held Interface back
 * out. toQuickString adds the section header, so its text has the layout that parse reads.
 */
package com.meldebex.config;

import com.meldebex.config.BadConfigException.Location;
import com.meldebex.config.BadConfigException.Reason;
import com.meldebex.config.BadConfigException.Section;
import com.meldebex.util.NonNullForAll;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Objects;

@NonNullForAll
public final class Config {
    private final Interface interfaze;

    private Config(final Builder builder) {
        interfaze = Objects.requireNonNull(builder.interfaze, "An [Interface] section is required");
    }


    /**
     * Decodes the stream with the platform default charset and delegates to the reader overload.
     */
    public static Config parse(final InputStream stream) throws IOException, BadConfigException {
        return parse(new BufferedReader(new InputStreamReader(stream)));
    }


    public static Config parse(final BufferedReader reader) throws IOException, BadConfigException {
        final Builder config = new Builder();
        final Collection<CharSequence> interfaze = new ArrayList<>();
        final Collection<CharSequence> peers = new ArrayList<>();
        // Lines are accepted only after an [Interface] header; a repeated header is also accepted,
        // and its lines join the same list.
        boolean seenInterface = false;
        for (String line; (line = reader.readLine()) != null; ) {
            // Everything from the first '#' onward is dropped, even when the '#' sits inside a
            // value, so values cannot contain that character.
            int commentIndex = line.indexOf('#');
            if (commentIndex != -1)
                line = line.substring(0, commentIndex);
            line = line.trim();
            if (line.isEmpty())
                continue;
            // Lowercasing serves only the header match, so "[INTERFACE]" is accepted while the
            // stored lines keep their original case.
            final String lowercase = line.toLowerCase(Locale.ENGLISH);
            if (lowercase.startsWith("[")) {
                if (lowercase.equals("[interface]"))
                    seenInterface = true;
                else
                    throw new BadConfigException(Section.CONFIG, Location.TOP_LEVEL, Reason.UNKNOWN_SECTION, line);
            } else if (seenInterface) {
                interfaze.add(line); //一次性加入所有信息
            } else {
                throw new BadConfigException(Section.CONFIG, Location.TOP_LEVEL, Reason.UNKNOWN_SECTION, line);
            }
        }
        if (!seenInterface)
            throw new BadConfigException(Section.CONFIG, Location.TOP_LEVEL, Reason.MISSING_SECTION, null);
        // The section is parsed once, after all its lines are gathered, so attribute errors
        // surface only after the whole input has been read.
        config.parseInterface(interfaze);
        return config.build();
    }


    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof Config))
            return false;
        final Config other = (Config) obj;
        return interfaze.equals(other.interfaze);
    }


    public Interface getInterface() {
        return interfaze;
    }


    @Override
    public int hashCode() {
        int hash = interfaze.hashCode();
        hash *= 31;
        return hash;
    }

    @Override
    public String toString() {
        return "(Config " + interfaze + " )";
    }


    public String toQuickString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("[Interface]\n").append(interfaze.toQuickString());
        return sb.toString();
    }


    public String toUserspaceString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(interfaze.toUserspaceString());
        return sb.toString();
    }


    public static final class Builder {
        private Interface interfaze;

        public Config build() {
            if (interfaze == null)
                throw new IllegalArgumentException("An [Interface] section is required");
            return new Config(this);
        }

        public Builder parseInterface(final Iterable<? extends CharSequence> interfaze) throws BadConfigException {
            return setInterface(Interface.parse(interfaze));
        }

        public Builder setInterface(final Interface interfaze) {
            this.interfaze = interfaze;
            return this;
        }
    }
}
