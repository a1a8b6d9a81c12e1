/*
 * Keeps an achievement record as seven evidence metrics plus one unlock timestamp per definition,
 * where zero means locked and a positive value means unlocked. Both State constructors run the
 * same check, which rejects out-of-range metrics and any timestamp that disagrees with its
 * definition's progress. That check covers every state made by empty, merge, the two expand
 * methods and notifications. merge folds a versioned snapshot into an existing state and stamps
 * targets newly reached, and newUnlocks reports the difference between two states as a bitmask.
 */
package org.galdera;

import java.util.Arrays;

final class AchievementsModel {
    /**
     * Version value that merge requires in the first slot of a snapshot.
     */
    static final int SCHEMA = 2;
    /**
     * Length of every metrics array; positions follow METRIC_KEYS, so 0 and 1 are level bit sets,
     * 3 to 5 are counters and 6 holds event bits.
     */
    static final int METRICS = 7;
    /**
     * Length of the oldest date layout; definitions 0 to 9 keep these positions when expandLegacy
     * widens it.
     */
    static final int LEGACY_COUNT = 10;
    /**
     * Length of the intermediate date layout; indices 10 to 24 are the ones expandLegacy can
     * recognise, and index 25 lies beyond it.
     */
    static final int PREVIOUS_COUNT = 25;
    /**
     * Level bit sets may use only the low 60 bits, one bit per level.
     */
    static final long LEVEL_MASK = (1L << 60) - 1;
    /**
     * Five transformation bits, matching the requiredBit values 1, 2, 4, 8 and 16 used by the
     * single-transformation definitions.
     */
    static final long TRANSFORMATION_MASK = 0x1fL;
    /**
     * Bits 10 through 24, that is, definition indices LEGACY_COUNT to PREVIOUS_COUNT - 1;
     * recognizedOnUpgrade may flag only these.
     */
    static final int EXPANDED_IDS_MASK = 0x01FFFC00;
    /**
     * Definition.metric indexes these same positions.
     */
    static final String[] METRIC_KEYS = {"completed_levels", "perfect_levels", "transformations",
            "red_coins", "flowers", "stars", "events"};

    /**
     * The array index is the definition index used by dates and every bit mask, and the expand
     * methods copy dates by position, so existing entries must keep their index and new ones go at
     * the end.
     */
    static final Definition[] DEFINITIONS = {
            new Definition("first_flower", 4, 1, false, "Primera flor", "First flower", "Primeira flor",
                    "Recoge una flor durante el juego.",
                    "Collect a flower during play.",
                    "Pegue uma flor durante o jogo."),
            new Definition("five_flowers", 4, 5, false, "Ramo completo", "Full bouquet", "Buquê completo",
                    "Reúne las 5 flores de un mismo nivel.",
                    "Gather all 5 flowers in one level.",
                    "Reúna as 5 flores de uma mesma fase."),
            new Definition("first_red_coin", 3, 1, false, "Rojo brillante", "Shining red", "Vermelho brilhante",
                    "Recoge una moneda roja durante el juego.",
                    "Collect a red coin during play.",
                    "Pegue uma moeda vermelha durante o jogo."),
            new Definition("twenty_red_coins", 3, 20, false, "Veinte tesoros", "Twenty treasures", "Vinte tesouros",
                    "Reúne las 20 monedas rojas de un mismo nivel.",
                    "Gather all 20 red coins in one level.",
                    "Reúna as 20 moedas vermelhas de uma mesma fase."),
            new Definition("thirty_stars", 5, 30, false, "Treinta estrellas", "Thirty stars", "Trinta estrelas",
                    "Alcanza 30 estrellas durante una partida.",
                    "Reach 30 stars during play.",
                    "Alcance 30 estrelas durante uma partida."),
            new Definition("first_transformation", 2, 1, true, "Cambio de forma", "A new shape", "Mudança de forma",
                    "Transforma a Yoshi usando una burbuja.",
                    "Transform Yoshi using a morph bubble.",
                    "Transforme Yoshi usando uma bolha."),
            new Definition("fuzzy_recovery", 6, 1, false, 1L, "Cabeza despejada", "Clear head", "Cabeça leve",
                    "Supera de forma natural el efecto de un Fuzzy.",
                    "Naturally recover from a Fuzzy's effect.",
                    "Recupere-se naturalmente do efeito de um Fuzzy."),
            new Definition("first_clear", 0, 1, true, "Primera meta", "First finish", "Primeira chegada",
                    "Cruza una meta o completa la victoria de un jefe.",
                    "Cross a goal or complete a boss victory.",
                    "Atravesse uma meta ou conclua a vitória contra um chefe."),
            new Definition("five_clears", 0, 5, true, "Cinco aventuras", "Five adventures", "Cinco aventuras",
                    "Completa 5 niveles distintos.",
                    "Complete 5 different levels.",
                    "Conclua 5 fases diferentes."),
            new Definition("perfect_clear", 1, 1, true, "Puntuación perfecta", "Perfect score", "Pontuação perfeita",
                    "Completa un nivel con 100 puntos y confirma el resultado.",
                    "Finish a level with 100 points and confirm the result.",
                    "Conclua uma fase com 100 pontos e confirme o resultado."),
            new Definition("three_flowers", 4, 3, false, "Trío de flores", "Flower trio", "Trio de flores",
                    "Reúne 3 flores en un mismo nivel.",
                    "Gather 3 flowers in one level.",
                    "Reúna 3 flores em uma mesma fase."),
            new Definition("five_red_coins", 3, 5, false, "Cinco monedas rojas", "Five red coins", "Cinco moedas vermelhas",
                    "Reúne 5 monedas rojas en un mismo nivel.",
                    "Gather 5 red coins in one level.",
                    "Reúna 5 moedas vermelhas em uma mesma fase."),
            new Definition("ten_red_coins", 3, 10, false, "Diez monedas rojas", "Ten red coins", "Dez moedas vermelhas",
                    "Reúne 10 monedas rojas en un mismo nivel.",
                    "Gather 10 red coins in one level.",
                    "Reúna 10 moedas vermelhas em uma mesma fase."),
            new Definition("ten_clears", 0, 10, true, "Diez aventuras", "Ten adventures", "Dez aventuras",
                    "Completa 10 niveles distintos.",
                    "Complete 10 different levels.",
                    "Conclua 10 fases diferentes."),
            new Definition("twenty_clears", 0, 20, true, "Veinte aventuras", "Twenty adventures", "Vinte aventuras",
                    "Completa 20 niveles distintos.",
                    "Complete 20 different levels.",
                    "Conclua 20 fases diferentes."),
            new Definition("thirty_clears", 0, 30, true, "Treinta aventuras", "Thirty adventures", "Trinta aventuras",
                    "Completa 30 niveles distintos.",
                    "Complete 30 different levels.",
                    "Conclua 30 fases diferentes."),
            new Definition("forty_clears", 0, 40, true, "Cuarenta aventuras", "Forty adventures", "Quarenta aventuras",
                    "Completa 40 niveles distintos.",
                    "Complete 40 different levels.",
                    "Conclua 40 fases diferentes."),
            new Definition("five_perfect_clears", 1, 5, true, "Cinco niveles perfectos", "Five perfect levels", "Cinco fases perfeitas",
                    "Completa 5 niveles distintos con 100 puntos y confirma sus resultados.",
                    "Finish 5 different levels with 100 points and confirm their results.",
                    "Conclua 5 fases diferentes com 100 pontos e confirme seus resultados."),
            new Definition("ten_perfect_clears", 1, 10, true, "Diez niveles perfectos", "Ten perfect levels", "Dez fases perfeitas",
                    "Completa 10 niveles distintos con 100 puntos y confirma sus resultados.",
                    "Finish 10 different levels with 100 points and confirm their results.",
                    "Conclua 10 fases diferentes com 100 pontos e confirme seus resultados."),
            new Definition("twenty_perfect_clears", 1, 20, true, "Veinte niveles perfectos", "Twenty perfect levels", "Vinte fases perfeitas",
                    "Completa 20 niveles distintos con 100 puntos y confirma sus resultados.",
                    "Finish 20 different levels with 100 points and confirm their results.",
                    "Conclua 20 fases diferentes com 100 pontos e confirme seus resultados."),
            new Definition("car_transformation", 2, 1, false, 1L, "Coche", "Car", "Carro",
                    "Transforma a Yoshi en coche.",
                    "Transform Yoshi into a car.",
                    "Transforme Yoshi em carro."),
            new Definition("mole_transformation", 2, 1, false, 2L, "Tanque topo", "Mole tank", "Tanque-toupeira",
                    "Transforma a Yoshi en tanque topo.",
                    "Transform Yoshi into a mole tank.",
                    "Transforme Yoshi em tanque-toupeira."),
            new Definition("helicopter_transformation", 2, 1, false, 4L, "Helicóptero", "Helicopter", "Helicóptero",
                    "Transforma a Yoshi en helicóptero.",
                    "Transform Yoshi into a helicopter.",
                    "Transforme Yoshi em helicóptero."),
            new Definition("train_transformation", 2, 1, false, 8L, "Tren", "Train", "Trem",
                    "Transforma a Yoshi en tren.",
                    "Transform Yoshi into a train.",
                    "Transforme Yoshi em trem."),
            new Definition("submarine_transformation", 2, 1, false, 16L, "Submarino", "Submarine", "Submarino",
                    "Transforma a Yoshi en submarino.",
                    "Transform Yoshi into a submarine.",
                    "Transforme Yoshi em submarino."),
            new Definition("yo_shi_pude", 6, 1, false, 2L, "Yo shi pude", "Yo shi pude", "Yo shi pude",
                    "Completa el juego desde una partida nueva sin que te quiten a Bebé Mario en ningún mapa.",
                    "Complete the game from a new save without Baby Mario ever being knocked away in any level.",
                    "Conclua o jogo desde uma nova partida sem que tirem o Bebê Mario de você em nenhuma fase.")
    };

    /**
     * With 26 definitions this is 0x3FFFFFF; the int shift only holds one bit per definition while
     * there are at most 31.
     */
    static final int ALL_IDS_MASK = (1 << DEFINITIONS.length) - 1;

    /**
     * Every target is at least 1, so zero metrics give zero progress, which agrees with all-zero
     * dates and passes the constructor check; notifications start enabled.
     */
    static State empty() { return new State(new long[METRICS], new long[DEFINITIONS.length], true); }

    /**
     * Throws IllegalArgumentException unless the array has exactly seven values that meet each
     * per-metric bound below.
     */
    static void validateMetrics(long[] m) {
        if (m == null || m.length != METRICS)
            throw new IllegalArgumentException("Achievement metric count");
        // Perfect levels must be a subset of completed levels: m[0]=0b0110 with m[1]=0b0100
        // passes, but m[1]=0b1000 fails because level 3 would be perfect without being completed.
        if ((m[0] & ~LEVEL_MASK) != 0 ||
                (m[1] & ~LEVEL_MASK) != 0 || (m[1] & ~m[0]) != 0 ||
                (m[2] & ~TRANSFORMATION_MASK) != 0 ||
                m[3] < 0 || m[3] > 20 || m[4] < 0 || m[4] > 5 ||
                m[5] < 0 || m[5] > 30 || (m[6] & ~3L) != 0)
            throw new IllegalArgumentException("Invalid achievement evidence");
    }

    /**
     * Because merging only adds bits or raises counters, no progress drops, so already-stamped
     * definitions stay at target and the new state passes the constructor check.
     */
    static State merge(State old, long[] fields, long time) {
        // A snapshot is the schema value followed by the seven metrics.
        if (fields == null || fields.length != 8 || fields[0] != SCHEMA)
            throw new IllegalArgumentException("Unsupported achievement snapshot");
        // Drops the version slot so snapshot indices line up with metric indices.
        long[] snapshot = Arrays.copyOfRange(fields, 1, fields.length);
        validateMetrics(snapshot);
        // Works on a copy; writing into old.metrics would change the existing State, whose array
        // field is final but whose contents are not.
        long[] merged = old.metrics.clone();
        // Counters (red coins, flowers, stars) keep the maximum; bit sets are combined.
        for (int i = 0; i < merged.length; i++) {
            // Example: stored red coins 12 and snapshot 7 give 12; stored levels 0b01 and snapshot
            // 0b10 give 0b11.
            merged[i] = i >= 3 && i <= 5
                    ? Math.max(merged[i], snapshot[i])
                    : merged[i] | snapshot[i];
        }
        // Dates already set are kept as they are; only locked entries can be stamped.
        long[] dates = old.unlockedAt.clone();
        for (int i = 0; i < DEFINITIONS.length; i++) {
            Definition d = DEFINITIONS[i];
            // Math.max(1, time) keeps a stamp positive even for a zero or negative time, since
            // zero would read as locked and fail the constructor check.
            if (dates[i] == 0 && d.progress(merged) == d.target)
                dates[i] = Math.max(1, time);
        }
        // The notification flag and upgrade mask carry over unchanged.
        return new State(merged, dates, old.notifications, old.recognizedOnUpgrade);
    }

    /**
     * Event bit 1 is rejected, so definition 25, which requires it, has zero progress and matches
     * its zero padded date.
     */
    static State expandLegacy(long[] metrics, long[] legacy, boolean notifications, long time) {
        validateMetrics(metrics);
        if ((metrics[6] & ~1L) != 0)
            throw new IllegalArgumentException("Unsupported legacy event evidence");
        if (legacy == null || legacy.length != LEGACY_COUNT)
            throw new IllegalArgumentException("Legacy achievement date count");
        // Positions 10 to 25 are padded with zeros and filled in below.
        long[] dates = Arrays.copyOf(legacy, DEFINITIONS.length);
        for (int i = 0; i < LEGACY_COUNT; i++) {
            // Each legacy date must be non-negative, and positive exactly when its definition has
            // reached target.
            if (dates[i] < 0 || (dates[i] > 0) !=
                    (DEFINITIONS[i].progress(metrics) == DEFINITIONS[i].target))
                throw new IllegalArgumentException("Legacy achievement evidence mismatch");
        }
        int recognized = 0;
        // Example: with ten completed-level bits, ten_clears at index 13 reaches target 10, so
        // dates[13] becomes the stamp and recognized gains 1 << 13, which is 0x2000.
        for (int i = LEGACY_COUNT; i < PREVIOUS_COUNT; i++) {
            if (DEFINITIONS[i].progress(metrics) == DEFINITIONS[i].target) {
                dates[i] = Math.max(1, time);
                // i stays within 10 to 24, so the mask always fits EXPANDED_IDS_MASK.
                recognized |= 1 << i;
            }
        }
        return new State(metrics, dates, notifications, recognized);
    }

    /**
     * Widens a 25-entry date record, padding index 25 with zero; rejecting event bit 1 keeps that
     * zero consistent, and the constructor checks the passed mask against the dates.
     */
    static State expandPrevious(long[] metrics, long[] previous, boolean notifications, int recognized) {
        validateMetrics(metrics);
        if ((metrics[6] & ~1L) != 0 || previous == null || previous.length != PREVIOUS_COUNT)
            throw new IllegalArgumentException("Unsupported previous achievement record");
        return new State(metrics, Arrays.copyOf(previous, DEFINITIONS.length), notifications, recognized);
    }

    /**
     * Bit i is set where definition i was locked in before and unlocked in after; unlocking
     * first_clear and five_clears, indices 7 and 8, gives 0x180.
     */
    static int newUnlocks(State before, State after) {
        int mask = 0;
        for (int i = 0; i < DEFINITIONS.length; i++)
            if (before.unlockedAt[i] == 0 && after.unlockedAt[i] > 0) mask |= 1 << i;
        return mask;
    }

    private AchievementsModel() {}

    /**
     * One achievement: the metric it reads, its target, how progress is measured, and its texts.
     */
    static final class Definition {
        final String id;
        final int metric;
        final int target;
        /**
         * When true, progress is the number of set bits in the metric, as for distinct levels.
         */
        final boolean bitCount;
        /**
         * Nonzero turns progress into a single-bit test of 0 or 1, taking precedence over
         * bitCount.
         */
        final long requiredBit;
        /**
         * Index 0 is Spanish, 1 English and 2 Portuguese, in constructor argument order.
         */
        final String[] title;
        final String[] description;

        Definition(String id, int metric, int target, boolean bitCount,
                   String es, String en, String pt,
                   String desEs, String desEn, String desPt) {
            // A requiredBit of 0 means no single-bit test.
            this(id, metric, target, bitCount, 0, es, en, pt, desEs, desEn, desPt);
        }

        Definition(String id, int metric, int target, boolean bitCount, long requiredBit,
                   String es, String en, String pt,
                   String desEs, String desEn, String desPt) {
            this.id = id;
            this.metric = metric;
            this.target = target;
            this.bitCount = bitCount;
            this.requiredBit = requiredBit;
            this.title = new String[] {es, en, pt};
            this.description = new String[] {desEs, desEn, desPt};
        }

        int progress(State s) { return progress(s.metrics); }
        /**
         * The clamp makes progress == target the unlock test. Example: five_clears with completed
         * levels 0b1111111 counts 7 bits, clamped to 5; car_transformation with transformations
         * 0b00110 tests bit value 1 and yields 0.
         */
        int progress(long[] metrics) {
            long v = requiredBit != 0 ? ((metrics[metric] & requiredBit) != 0 ? 1 : 0)
                    : bitCount ? Long.bitCount(metrics[metric]) : metrics[metric];
            return (int) Math.min(target, v);
        }
    }

    /**
     * Metrics, one date per definition, the notification flag and the mask of definitions
     * recognised when an older record was expanded.
     */
    static final class State {
        final long[] metrics;
        final long[] unlockedAt;
        final boolean notifications;
        final int recognizedOnUpgrade;

        State(long[] metrics, long[] unlockedAt, boolean notifications) {
            this(metrics, unlockedAt, notifications, 0);
        }

        /**
         * this.metrics is assigned before the loop because progress(this) reads it.
         */
        State(long[] metrics, long[] unlockedAt, boolean notifications, int recognizedOnUpgrade) {
            validateMetrics(metrics);
            if (unlockedAt == null || unlockedAt.length != DEFINITIONS.length)
                throw new IllegalArgumentException("Achievement date count");
            if ((recognizedOnUpgrade & ~EXPANDED_IDS_MASK) != 0)
                throw new IllegalArgumentException("Invalid expanded achievement mask");
            this.metrics = metrics.clone();
            this.unlockedAt = unlockedAt.clone();
            this.notifications = notifications;
            this.recognizedOnUpgrade = recognizedOnUpgrade;
            // A recognised bit also needs a positive date; this is tested only once the date has
            // passed the evidence check.
            for (int i = 0; i < unlockedAt.length; i++)
                if (unlockedAt[i] < 0 || (unlockedAt[i] > 0) !=
                        (DEFINITIONS[i].progress(this) == DEFINITIONS[i].target))
                    throw new IllegalArgumentException("Achievement date and evidence mismatch");
                else if ((recognizedOnUpgrade & (1 << i)) != 0 && unlockedAt[i] == 0)
                    throw new IllegalArgumentException("Expanded recognition without evidence");
        }

        /**
         * Counts positive dates, from 0 up to the number of definitions.
         */
        int unlocked() {
            int total = 0;
            for (long d : unlockedAt) if (d > 0) total++;
            return total;
        }

        /**
         * Builds a new State that differs only in the flag, revalidated by the constructor.
         */
        State notifications(boolean enabled) {
            return new State(metrics, unlockedAt, enabled, recognizedOnUpgrade);
        }

        /**
         * Compares array contents rather than references; a null argument gives false.
         */
        boolean same(State other) {
            return other != null && notifications == other.notifications &&
                    recognizedOnUpgrade == other.recognizedOnUpgrade &&
                    Arrays.equals(metrics, other.metrics) &&
                    Arrays.equals(unlockedAt, other.unlockedAt);
        }
    }
}
