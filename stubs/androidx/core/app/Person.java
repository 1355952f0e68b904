// Stand-in for AndroidX core's Person: name and icon, handed on as a platform android.app.Person.
package androidx.core.app;

import androidx.core.graphics.drawable.IconCompat;

public final class Person {
    private final CharSequence name;
    private final IconCompat icon;

    Person(CharSequence name, IconCompat icon) {
        this.name = name;
        this.icon = icon;
    }

    public CharSequence getName() {
        return name;
    }

    /**
     * Only name and icon carry over in this stub; AndroidX's Person also keeps key, uri, bot and
     * important flags.
     */
    public android.app.Person toAndroidPerson() {
        return new android.app.Person.Builder()
                .setName(name)
                .setIcon(icon == null ? null : icon.toIcon())
                .build();
    }

    static Person fromAndroidPerson(android.app.Person person) {
        return person == null ? null : new Person(person.getName(), IconCompat.createFromIcon(person.getIcon()));
    }

    public static final class Builder {
        private CharSequence name;
        private IconCompat icon;

        public Builder setName(CharSequence name) {
            this.name = name;
            return this;
        }

        public Builder setIcon(IconCompat icon) {
            this.icon = icon;
            return this;
        }

        public Person build() {
            return new Person(name, icon);
        }
    }
}
